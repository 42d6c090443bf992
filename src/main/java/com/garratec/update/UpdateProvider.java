/*
 * Subclasses the androidx FileProvider without adding members, so it behaves as FileProvider.
 */
package com.garratec.update;

import androidx.core.content.FileProvider;

public class UpdateProvider extends FileProvider {

	// Android7.0开始加强了对app之间文件共享安全的限制，如果需要在file://协议中分享私有文件，需要使用FileProvider代替
	
}
