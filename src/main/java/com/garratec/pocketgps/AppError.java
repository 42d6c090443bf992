/*
 * Turns numeric error codes from three sources into Chinese user messages. GetIntfCallError takes
 * raw interface-call statuses and GetIntfErrCodeError takes raw server errcode values, and each
 * first maps the raw number onto one of the class's own constants. Parse-error codes go straight
 * through GetIntfDataError. All three end in getErrorMsg, which picks a message for the constant
 * and appends that constant, so the number shown to the user is the internal code, not the raw
 * value. Every member is static and nothing is stored between calls.
 */
package com.garratec.pocketgps;

public class AppError {	
	// 全局错误编号
    public static final int ERR_NO_ERROR = 0;
    /**
     * ERR_UNKNOWN is also the starting value in both mapping methods, so a raw code with no case
     * reaches getErrorMsg as -1 and yields the 未知错误1 text.
     */
    public static final int ERR_UNKNOWN = -1;
    
	// 流服务接口错误编号
	public static final int ERR_INTFCALL_STATUS_UNKNOWN = 101;
	/**
	 * The 101-106 block is the target of GetIntfCallError: raw status -1 becomes 101, and raw 1
	 * through 5 become 102 through 106. getErrorMsg gives all six the same 网络错误 text, so only the
	 * appended number tells them apart.
	 */
	public static final int ERR_INTFCALL_STATUS_URI_ERROR = 102;
	public static final int ERR_INTFCALL_STATUS_REQUEST_JSON_ERROR = 103;
	public static final int ERR_INTFCALL_STATUS_REQUEST_ERROR = 104;
	public static final int ERR_INTFCALL_STATUS_RESPONSE_JSON_ERROR = 105;
	public static final int ERR_INTFCALL_STATUS_HTTP_STATUS_ERROR = 106;
	
	// 接口返回错误编号
	public static final int ERR_INTF_ERRCODE_NO_ERROR = 0; // 成功
	/**
	 * 201-221 follow the raw errcodes 0x0A0001-0x0A0015 in order, so the raw low byte plus 200
	 * gives the constant; for example 0x0A000C (12) becomes 212. ERR_INTF_ERRCODE_NO_ERROR shares
	 * the value 0 with ERR_NO_ERROR, so the ERR_NO_ERROR case in getErrorMsg serves both.
	 */
	public static final int ERR_INTF_ERRCODE_REQFAILED = 201; // 201 请求失败
	public static final int ERR_INTF_ERRCODE_EXECERR = 202; // 202执行错误
	public static final int ERR_INTF_ERRCODE_INVALIDREQPARAMS = 203; // 203请求参数错误
	public static final int ERR_INTF_ERRCODE_INVLIDEUSERNAME =  204; // 204用户名错误
	public static final int ERR_INTF_ERRCODE_USERNOTEXISTS = 205; // 205用户不存在
	public static final int ERR_INTF_ERRCODE_USERPWDERROR = 206; // 206用户密码错误
	public static final int ERR_INTF_ERRCODE_REQDATAISNULL = 207; // 207请求数据缺失
	public static final int ERR_INTF_ERRCODE_REQNOTSUPPORT = 208; // 208请求不支持
	public static final int ERR_INTF_ERRCODE_UNKNOWNREQCMD = 209; // 209不认识的请求cmd
	public static final int ERR_INTF_ERRCODE_INSERTFAILED = 210; // 210插入失败
	public static final int ERR_INTF_ERRCODE_INVALIDOLDPWD = 211; // 211用户旧密码错误
	public static final int ERR_INTF_ERRCODE_USERNAMEEXISTS = 212; // 212用户名已存在
	public static final int ERR_INTF_ERRCODE_NORECORD = 213; // 213未查询到数据
	public static final int ERR_INTF_ERRCODE_RECEXISTS = 214; // 214记录已存在
	public static final int ERR_INTF_ERRCODE_INVALIDREQMETHOD = 215; // 215非法的请求方法
	public static final int ERR_INTF_ERRCODE_INVALIDSESSION = 216; // 216非法的session
	public static final int ERR_INTF_ERRCODE_NEWPWDEQUALOLD = 217; // 217新密码与旧密码一致
	public static final int ERR_INTF_ERRCODE_CARNOTEXISTS = 218; // 218车辆不存在
	public static final int ERR_INTF_ERRCODE_CARGROUPNAMEEXISTS = 219; // 219车辆分组名称已存在
	public static final int ERR_INTF_ERRCODE_CARGROUPNAMENOTEXISTS = 220; // 220车辆分组不存在	
	public static final int ERR_INTF_ERRCODE_CARGROUPSNOTINITED = 221; // 221 未初始化车辆分组
	
	
	// 发送车辆控制指令时的错误码
	public static final int ERR_INTF_DEVICECMD_NOTSUPPORT = 401;		// 401设备目前不支持该指令。
	/**
	 * 401-404 come from raw 0x0A0016-0x0A0019, and 405-406 come from 0x0A0020-0x0A0021. Raw values
	 * between these two runs have no case and come out as ERR_UNKNOWN.
	 */
	public static final int ERR_INTF_DEVICECMD_OFFLINE = 402;			// 402设备目前不在线
	public static final int ERR_INTF_DEVICECMD_REPLYTIMEOUT = 403;		// 403接收设备回复超时
	public static final int ERR_INTF_DEVICECMD_REPLYERROR = 404;		// 404设备回复数据错误或设备执行指令失败
	public static final int ERR_INTF_DEVICECMD_REPLYPENDING = 405;		// 405设备已收到指令，需要一定时间执行或延后执行
	public static final int ERR_INTF_DEVICECMD_GETCOMMNOFAIL = 406;	// 406设备未曾上线或目前暂不支持下发指令
    
	// 返回数据解析的错误
	public static final int ERR_INTF_RETDATAERROR_LOGIN_ERR1 = 301;
	/**
	 * 301-304 are never produced by the two mapping methods. They reach getErrorMsg only through
	 * GetIntfDataError, and all four share the 服务器数据错误 text.
	 */
	public static final int ERR_INTF_RETDATAERROR_LOGIN_ERR2 = 302;
	public static final int ERR_INTF_RETDATAERROR_LOADING_ERR1 = 303;
	public static final int ERR_INTF_RETDATAERROR_LOADING_ERR2 = 304;

	// 通过InstfCall的异常返回码获取对应的错误说明
	// 也可以将该函数修改为返回错误描述的int型index,在外部用getResource取错误对应的字符串
	public static String GetIntfCallError(int errno) {
		int err = ERR_UNKNOWN;
		
		// Example: raw 3 selects ERR_INTFCALL_STATUS_REQUEST_ERROR (104), and the result is "网络错误,
		// 错误码: 104". Raw 0 or 6 has no case and returns "未知错误1, 错误码: -1".
		switch (errno) {
		case -1:
			err = ERR_INTFCALL_STATUS_UNKNOWN;
			break;
		case 1:
			err = ERR_INTFCALL_STATUS_URI_ERROR;
			break;
		case 2:
			err = ERR_INTFCALL_STATUS_REQUEST_JSON_ERROR;
			break;
		case 3:
			err = ERR_INTFCALL_STATUS_REQUEST_ERROR;
			break;
		case 4:
			err = ERR_INTFCALL_STATUS_RESPONSE_JSON_ERROR;
			break;
		case 5:
			err = ERR_INTFCALL_STATUS_HTTP_STATUS_ERROR;
			break;		
		default:
			break;
		}
		
		return getErrorMsg(err);
	}
	
	// 通过接口返回码errcode获取错误描述
	public static String GetIntfErrCodeError(int errno) {
		int err = ERR_UNKNOWN;
		
		// Example: 0x0A0003 (655363 decimal) selects 203 and yields "请求数据非法, 错误码: 203". Raw 0 has
		// no case here, so it returns the unknown-error text with code -1.
		switch (errno) {
		case 0x0A0001:
			err = ERR_INTF_ERRCODE_REQFAILED;
			break;
		case 0x0A0002:
			err = ERR_INTF_ERRCODE_EXECERR;
			break;
		case 0x0A0003:
			err = ERR_INTF_ERRCODE_INVALIDREQPARAMS;
			break;
		case 0x0A0004:
			err = ERR_INTF_ERRCODE_INVLIDEUSERNAME;
			break;
		case 0x0A0005:
			err = ERR_INTF_ERRCODE_USERNOTEXISTS;
			break;
		case 0x0A0006:
			err = ERR_INTF_ERRCODE_USERPWDERROR;
			break;
		case 0x0A0007:
			err = ERR_INTF_ERRCODE_REQDATAISNULL;
			break;
		case 0x0A0008:
			err = ERR_INTF_ERRCODE_REQNOTSUPPORT;
			break;
		case 0x0A0009:
			err = ERR_INTF_ERRCODE_UNKNOWNREQCMD;
			break;
		case 0x0A000A:
			err = ERR_INTF_ERRCODE_INSERTFAILED;
			break;
		case 0x0A000B:
			err = ERR_INTF_ERRCODE_INVALIDOLDPWD;
			break;
		case 0x0A000C:
			err = ERR_INTF_ERRCODE_USERNAMEEXISTS;
			break;
		case 0x0A000D:
			err = ERR_INTF_ERRCODE_NORECORD;
			break;
		case 0x0A000E:
			err = ERR_INTF_ERRCODE_RECEXISTS;
			break;
		case 0x0A000F:
			err = ERR_INTF_ERRCODE_INVALIDREQMETHOD;
			break;
		case 0x0A0010:
			err = ERR_INTF_ERRCODE_INVALIDSESSION;
			break;
		case 0x0A0011:
			err = ERR_INTF_ERRCODE_NEWPWDEQUALOLD;
			break;
		case 0x0A0012:
			err = ERR_INTF_ERRCODE_CARNOTEXISTS;
			break;
		case 0x0A0013:
			err = ERR_INTF_ERRCODE_CARGROUPNAMEEXISTS;
			break;
		case 0x0A0014:
			err = ERR_INTF_ERRCODE_CARGROUPNAMENOTEXISTS;
			break;
		case 0x0A0015:
			err = ERR_INTF_ERRCODE_CARGROUPSNOTINITED;
			break;
		
		// 发送车辆控制指令时的错误码
		case 0x0A0016:
			err = ERR_INTF_DEVICECMD_NOTSUPPORT;
			break;
		case 0x0A0017:
			err = ERR_INTF_DEVICECMD_OFFLINE;
			break;
		case 0x0A0018:
			err = ERR_INTF_DEVICECMD_REPLYTIMEOUT;
			break;
		case 0x0A0019:
			err = ERR_INTF_DEVICECMD_REPLYERROR;
			break;
		case 0x0A0020:
			err = ERR_INTF_DEVICECMD_REPLYPENDING;
			break;
		case 0x0A0021:
			err = ERR_INTF_DEVICECMD_GETCOMMNOFAIL;
			break;
		
		default:
			break;
		}
		
		return getErrorMsg(err);
	}
	
	// 通过返回数据解析错误
	public static String GetIntfDataError(int errno) {
		// The value is used as-is, so it must already be one of the class's constants. 301-304
		// give 服务器数据错误, 0 gives "OK.", and any unmatched number gives 未知错误2 with that number
		// appended.
		return getErrorMsg(errno);
	}
	
	/**
	 * Several constants share a message: 201, 208, 210 and 215 all give 请求失败, and 203 and 207 give
	 * 请求数据非法.
	 */
	private static String getErrorMsg(int errno) {
		String errmsg = "请求数据非法";
		
		switch (errno) {
		case ERR_NO_ERROR:
			errmsg= "OK.";
			break;
		case ERR_UNKNOWN:
			errmsg= "未知错误1";
			break;
		case ERR_INTF_ERRCODE_REQFAILED:
		case ERR_INTF_ERRCODE_REQNOTSUPPORT:
		case ERR_INTF_ERRCODE_INSERTFAILED:
		case ERR_INTF_ERRCODE_INVALIDREQMETHOD:
			errmsg= "请求失败";
			break;
		
		case ERR_INTFCALL_STATUS_UNKNOWN:
		case ERR_INTFCALL_STATUS_URI_ERROR:
		case ERR_INTFCALL_STATUS_REQUEST_JSON_ERROR:
		case ERR_INTFCALL_STATUS_REQUEST_ERROR:
		case ERR_INTFCALL_STATUS_RESPONSE_JSON_ERROR:
		case ERR_INTFCALL_STATUS_HTTP_STATUS_ERROR:
			errmsg= "网络错误";
			break;
		
		case ERR_INTF_ERRCODE_EXECERR:
			errmsg= "执行错误";
			break;
		
		case ERR_INTF_ERRCODE_INVALIDREQPARAMS:
		case ERR_INTF_ERRCODE_REQDATAISNULL:
			errmsg= "请求数据非法";
			break;
			
		case ERR_INTF_ERRCODE_INVLIDEUSERNAME:
			errmsg= "用户名不存在";
			break;
		case ERR_INTF_ERRCODE_USERNOTEXISTS:
			errmsg= "用户不存在";
			break;
		case ERR_INTF_ERRCODE_USERPWDERROR:
			errmsg= "密码错误";
			break;
		case ERR_INTF_ERRCODE_UNKNOWNREQCMD:
			errmsg= "请求指令无效";
			break;
				
		case ERR_INTF_ERRCODE_INVALIDOLDPWD:
			errmsg= "旧密码错误";
			break;
		case ERR_INTF_ERRCODE_USERNAMEEXISTS:
			errmsg= "用户名已存在";
			break;
		case ERR_INTF_ERRCODE_NORECORD:
			errmsg= "未找到任何数据";
			break;
			
		case ERR_INTF_ERRCODE_RECEXISTS:
			errmsg= "记录已存在";
			break;
				
		case ERR_INTF_ERRCODE_INVALIDSESSION:
			errmsg= "非法的登录用户";
			break;
		case ERR_INTF_ERRCODE_NEWPWDEQUALOLD:
			errmsg= "新密码与旧密码一致";
			break;
		case ERR_INTF_ERRCODE_CARNOTEXISTS:
			errmsg= "车辆不存在";
			break;
		case ERR_INTF_ERRCODE_CARGROUPNAMEEXISTS:
			errmsg= "车辆分组名称已存在";
			break;
		case ERR_INTF_ERRCODE_CARGROUPNAMENOTEXISTS:
			errmsg= "车辆分组名称不存在";
			break;
		case ERR_INTF_ERRCODE_CARGROUPSNOTINITED:
			errmsg= "未初始化车辆分组";
			break;
				
		case ERR_INTF_RETDATAERROR_LOGIN_ERR1:
		case ERR_INTF_RETDATAERROR_LOGIN_ERR2:
		case ERR_INTF_RETDATAERROR_LOADING_ERR1:
		case ERR_INTF_RETDATAERROR_LOADING_ERR2:
			errmsg= "服务器数据错误";
			break;
		
		// 设备返回错误原因
		case ERR_INTF_DEVICECMD_NOTSUPPORT:
			errmsg= "设备目前不支持该指令。";
			break;
		case ERR_INTF_DEVICECMD_OFFLINE:
			errmsg= "设备目前不在线";
			break;
		case ERR_INTF_DEVICECMD_REPLYTIMEOUT:
			errmsg= "接收设备回复超时";
			break;
		case ERR_INTF_DEVICECMD_REPLYERROR:
			errmsg= "设备回复数据错误或设备执行指令失败";
			break;
		case ERR_INTF_DEVICECMD_REPLYPENDING:
			errmsg= "设备已收到指令，需要一定时间执行或延后执行";
			break;
		case ERR_INTF_DEVICECMD_GETCOMMNOFAIL:
			errmsg= "设备未曾上线或目前暂不支持下发指令";
			break;
		default:
			errmsg= "未知错误2.";
			break;
		}
		
		// The appended number is the internal constant passed in, not the raw server value. For
		// example, raw 0x0A0017 shows as "设备目前不在线, 错误码: 402".
		return errmsg + ", 错误码: " + errno;
	}
}
