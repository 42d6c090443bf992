/*
 * Callback that receives the finished result of an asynchronous service POST.
 */
package com.garratec.http;

//服务响应接口
public interface OnServiceResponse {
    void OnResponse(ServiceResponseContent serviceResponse);
}
