/*
 * Declares one callback, OnFinish, which receives an int result code.
 */
package com.garratec.update;

public interface OnUpdateFinish {
	// 版本更新完成时调用
	void OnFinish(int ret);
}
