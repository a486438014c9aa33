/*
 * Defines integer codes for a device protocol: result codes a device returns, TLV type tags for
 * control requests and their responses, and TLV tags that label stream payloads such as audio and
 * video frames. The class holds only constants and runs nothing. Most control requests pair with a
 * response tag one higher, e.g. TLV_T_LOGIN_REQ 0x29 and TLV_T_LOGIN_RSP 0x2A. The pairing is not
 * uniform, though: keep-alive uses 0x31 and 0x39, and version info puts its response 0x27 below
 * the request 0x28, so look each value up rather than computing it.
 */
package com.torbenix.p2p;

/**
 * Package-private, so only classes in com.torbenix.p2p can use these values. Every member is a
 * static final int compile-time constant that javac copies into each caller, so a changed value
 * takes effect only after the classes that read it are recompiled.
 */
class Command {

	 
	// BEGIN control C2C_Cmd for vsip  device
    static final int _RESPONSECODE_SUCC                = 1;               //成功
    /**
     * Result codes run from 1 upward with 3 left unassigned, so a switch over these constants
     * sends 3, like any value above 22, to its default branch.
     */
    static final int _RESPONSECODE_USER_PWD_ERROR      = 2;               //用户名密码错误
    static final int _RESPONSECODE_PDA_VERSION_ERROR   = 4;               //版本错误
    static final int _RESPONSECODE_MAX_USER_ERROR      = 5;               //超过最大用户
    static final int _RESPONSECODE_DEVICE_OFFLINE      = 6;            //设备不在线
    static final int _RESPONSECODE_DEVICE_HAS_EXIST    = 7;            //设备已经存在
    static final int _RESPONSECODE_DEVICE_OVERLOAD     = 8;            //设备过载
    static final int _RESPONSECODE_INVALID_CHANNLE     = 9;            //无效的通道
    static final int _RESPONSECODE_PROTOCOL_ERROR      = 10;           //协议错误
    static final int _RESPONSECODE_NOT_START_ENCODE    = 11;           //未开启编码
    static final int _RESPONSECODE_TASK_DISPOSE_ERROR  = 12;           //任务处理错误
    static final int _RESPONSECODE_CONFIG_ERROR        = 13;           //配置设置失败
    static final int _RESPONSECODE_NOT_SUPPORT_TALK    = 14;           //不支持对讲
    static final int _RESPONSECODE_TIME_ERROR          = 15;           //时间设置错误
    static final int _RESPONSECODE_OVER_INDEX_ERROR    = 16;           //索引越界
    static final int _RESPONSECODE_MEMORY_ERROR    	   = 17;           // 存储不够
    static final int _RESPONSECODE_QUERY_ERROR    	   = 18;           // 查询失败
    static final int _RESPONSECODE_NO_USER_ERROR       = 19;           // 用户名不存在
    static final int _RESPONSECODE_NOW_EXITING         = 20;           // 服务在退出中
    static final int _RESPONSECODE_GET_DATA_FAIL       = 21;           // 获取日志/异常内容失败
    /**
     * 22 is the highest result code, and the TLV tags that follow start at 0x27, so the two sets
     * share no value.
     */
    static final int _RESPONSECODE_RIGHT_ERROR         = 22;           // 权限不足


	// version_info	: 0x28
	static final int TLV_T_VERSION_INFO					= 0x28;
	// version_info_rsp	: 0x27
	static final int TLV_T_VERSION_INFO_RSP				= 0x27;
	// login_req	: 0x29
	static final int TLV_T_LOGIN_REQ               		= 0x29;           //用户登录
	// login_rsp	: 0x2a		
	static final int TLV_T_LOGIN_RSP               		= 0x2A;           //请求登录响应
	// control_req	: 0x33
	static final int TLV_T_CONTROL_REQ          		= 0x33;           //控制请求
	// control_rsp	: 0x34		
	static final int TLV_T_CONTROL_RSP          		= 0x34;           //控制请求响应
	// keep_alive_req	: 0x31
	static final int TLV_T_KEEP_ALIVE_REQ          		= 0x31;           //保活请求
	
	// keep_alive_rsp	: 0x39		
	static final int TLV_T_KEEP_ALIVE_RSP          		= 0x39;           //保活请求响应
	// stream_data_req	: 0x2c
	static final int TLV_T_STREAM_DATA_REQ          	= 0x2C;           // 流数据请求
	// stream_data_rsp	: 0x2d		
	static final int TLV_T_STREAM_DATA_RSP          	= 0x2D;           // 流数据请求响应
	
	//stop_stream_data_req
	static final int TLV_T_STOP_STREAM_DATA_REQ			= 0x2F;
	
	//stop_stream_data_rsp
	static final int TLV_T_STOP_STREAM_DATA_RSP			= 0x30;
	
	//switch_channel_req
	static final int TLV_T_SWITCH_CHANNEL_REQ			= 0x40;
	
	//switch_channel_rsp
	static final int TLV_T_SWITCH_CHANNEL_RSP			= 0x41;
	
	//suspend_channel_req
	static final int TLV_T_SUSPEND_CHANNEL_REQ			= 0x42;
	
	//suspend_channel_rsp
	static final int TLV_T_SUSPEND_CHANNEL_RSP			= 0x43;
	
	//camera_color_config_get_req
	static final int TLV_T_CAMERA_COLOR_CONFIG_GET_REQ	= 0x191;
	
	//camera_color_config_get_rsp
	static final int TLV_T_CAMERA_COLOR_CONFIG_GET_RSP	= 0x192;
	
	//camera_color_config_set_req
	static final int TLV_T_CAMERA_COLOR_CONFIG_SET_REQ	= 0x12D;
	
	//motion_detect_config_get_req
	static final int TLV_T_MOTION_DETECT_CONFIG_GET_REQ	= 0x193;
	
	//motion_detect_config_get_rsp
	static final int TLV_T_MOTION_DETECT_CONFIG_GET_RSP	= 0x194;
	
	//motion_detect_config_set_req
	static final int TLV_T_MOTION_DETECT_CONFIG_SET_REQ	= 0x12E;
	
	/**
	 * This is the only set-response tag in the list. Its value 0x138 sits inside the run of
	 * set-request tags from 0x12D to 0x139, between TLV_T_SYSTEM_CONFIG_SET_REQ 0x137 and
	 * TLV_T_ALARM_PUSH_SET_REQ 0x139. Each config get request, by contrast, has its own response
	 * one higher, e.g. 0x191 and 0x192.
	 */
	static final int TLV_T_CONFIG_SET_RSP				= 0x138;
	
	
	//hide_detect_config_get_req
	static final int TLV_T_HIDE_DETECT_CONFIG_GET_REQ	= 0x195;
	
	//hide_detect_config_get_rsp
	static final int TLV_T_HIDE_DETECT_CONFIG_GET_RSP	= 0x196;	
	
	//hide_detect_config_set_req
	static final int TLV_T_HIDE_DETECT_CONFIG_SET_REQ	= 0x12F;
	
	
	//loss_detect_config_get_req
	static final int TLV_T_LOSS_DETECT_CONFIG_GET_REQ	= 0x197;
	
	//loss_detect_config_get_rsp
	static final int TLV_T_LOSS_DETECT_CONFIG_GET_RSP	= 0x198;
	
	//loss_detect_config_set_req
	static final int TLV_T_LOSS_DETECT_CONFIG_SET_REQ	= 0x130;
	
	//sensor_alarm_config_get_req
	static final int TLV_T_SENSOR_ALARM_CONFIG_GET_REQ	= 0x199;
	
	//sensor_alarm_config_get_rsp
	static final int TLV_T_SENSOR_ALARM_CONFIG_GET_RSP	= 0x19A;
	
	//sensor_alarm_config_set_req
	static final int TLV_T_SENSOR_ALARM_CONFIG_SET_REQ	= 0x131;
	
	
	//record_config_get_req
	static final int TLV_T_RECORD_CONFIG_GET_REQ		= 0x19B;
	
	//record_config_get_rsp
	static final int TLV_T_RECORD_CONFIG_GET_RSP		= 0x19C;
	
	//record_config_set_req
	static final int TLV_T_RECORD_CONFIG_SET_REQ		= 0x132;
	
	//video_encode_config_get_req
	static final int TLV_T_VIDEO_ENCODE_CONFIG_GET_REQ	= 0x19D;
	
	//video_encode_config_get_rsp
	static final int TLV_T_VIDEO_ENCODE_CONFIG_GET_RSP	= 0x19E;
	
	//video_encode_config_set_req
	static final int TLV_T_VIDEO_ENCODE_CONFIG_SET_REQ	= 0x133;
	
	//audio_encode_config_get_req
	static final int TLV_T_AUDIO_ENCODE_CONFIG_GET_REQ	= 0x19F;	
	
	//audio_encode_config_get_rsp
	static final int TLV_T_AUDIO_ENCODE_CONFIG_GET_RSP	= 0x1A0;
	
	//audio_encode_config_set_req
	static final int TLV_T_AUDIO_ENCODE_CONFIG_SET_REQ	= 0x134;
	
	//network_config_get_req
	static final int TLV_T_NETWORK_CONFIG_GET_REQ		= 0x1A1;
	
	//network_config_get_rsp
	static final int TLV_T_NETWORK_CONFIG_GET_RSP		= 0x1A2;
	
	//network_config_set_req
	static final int TLV_T_NETWORK_CONFIG_SET_REQ		= 0x135;
	
	//email_config_get_req
	static final int TLV_T_EMAIL_CONFIG_GET_REQ			= 0x1A3;
	
	//email_config_get_rsp
	static final int TLV_T_EMAIL_CONFIG_GET_RSP			= 0x1A4;
	
	//email_config_set_req
	static final int TLV_T_EMAIL_CONFIG_SET_REQ			= 0x136;
	
	//system_config_get_req
	static final int TLV_T_SYSTEM_CONFIG_GET_REQ		= 0x1A5;
	
	//system_config_get_rsp
	static final int TLV_T_SYSTEM_CONFIG_GET_RSP		= 0x1A6;
	
	//system_config_set_req
	static final int TLV_T_SYSTEM_CONFIG_SET_REQ		= 0x137;
	
	//alarm_push_config_get_req
	static final int TLV_T_ALARM_PUSH_CONFIG_GET_REQ	= 0x1A7;
	
	//alarm_push_config_get_rsp
	static final int TLV_T_ALARM_PUSH_CONFIG_GET_RSP	= 0x1A8;
	
	//alarm_push_set_req
	static final int TLV_T_ALARM_PUSH_SET_REQ			= 0x139;
	
	//talk_req
	static final int TLV_T_TALK_REQ						= 0x14B;
	
	//talk_rsp
	static final int TLV_T_TALK_RSP						= 0x14C;
	
	//search_file_req
	static final int TLV_T_SEARCH_FILE_REQ				= 0x14D;
	
	//search_file_rsp
	static final int TLV_T_SEARCH_FILE_RSP				= 0x14E;
	
	//file_info
	static final int TLV_T_FILE_INFO					= 0x14F;
	
	//play_record_req
	static final int TLV_T_PLAY_RECORD_REQ				= 0x150;
	
	//play_record_rsp
	static final int TLV_T_PLAY_RECORD_RSP				= 0x151;
	
	//download_record_req
	static final int TLV_T_DOWNLOAD_RECORD_REQ			= 0x152;
	
	//download_record_rsp
	static final int TLV_T_DOWNLOAD_RECORD_RSP			= 0x153;
	
	//alarm_control_req
	static final int TLV_T_ALARM_CONTROL_REQ			= 0x155;
	
	//alarm_control_rsp
	static final int TLV_T_ALARM_CONTROL_RSP			= 0x156;
	
	//ptz_presets_req
	static final int TLV_T_PTZ_PRESETS_REQ				= 0x157;
	
	//ptz_presets_rsp
	static final int TLV_T_PTZ_PRESETS_RSP				= 0x158;
	
	//ptz_preset_info
	static final int TLV_T_PTZ_PRESET_INFO				= 0x159;
	
	//ptz_tours_req
	static final int TLV_T_PTZ_TOURS_REQ				= 0x15A;
	
	//ptz_tours_rsp
	static final int TLV_T_PTZ_TOURS_RSP				= 0x15B;
	
	//ptz_tour_info
	static final int TLV_T_PTZ_TOUR_INFO				= 0x15C;
	
	//ptz_tour_point_info
	static final int TLV_T_PTZ_TOUR_POINT_INFO			= 0x15D;
	
	//switch_channel_group_req
	static final int TLV_T_SWITCH_CHANNEL_GROUP_REQ		= 0x15E;
	
	//switch_channel_group_rsp
	static final int TLV_T_SWITCH_CHANNEL_GROUP_RSP		= 0x15F;
	
	//channel_video_req
	static final int TLV_T_CHANNEL_VIDEO_REQ			= 0x160;
	
	//channel_video_rsp
	static final int TLV_T_CHANNEL_VIDEO_RSP			= 0x161;
	
	//record_eof
	static final int TLV_T_RECORD_EOF					= 0x162;
	
	//31.ddns_info_req
	static final int TLV_T_DDNS_INFO_REQ				= 0x4B;
	//32.ddns_info_rsp
	static final int TLV_T_DDNS_INFO_RSP				= 0x4C;
	
	/**
	 * Device info keeps the response-one-higher pattern with 0x46 and 0x47, followed by the mobile
	 * info pair 0x48 and 0x49. These sit between the suspend response 0x43 and the DDNS request
	 * 0x4B.
	 */
	static final int TLV_T_DEVICE_INFO					= 0x46;
	static final int TLV_T_DEVICE_INFO_RSP				= 0x47;
	
	static final int TLV_T_MOBILE_INFO_REQ				= 0x48;  //手机上传信息
	static final int TLV_T_MOBILE_INFO_RSP				= 0x49;
	
	// END control C2C_Cmd for vsip  device

	
	
	// BEGIN stream C2C_Cmd for vsip  device
	static final int TLV_T_AUDIO_INFO = 0x61; // 音频格式信息
	/**
	 * Stream tags from 0x61 to 0x66 form a block separate from the control tags. Audio uses a
	 * format tag 0x61 followed by a data tag 0x62, matching the split between video frame info
	 * 0x63 and frame data 0x64/0x65.
	 */
	static final int TLV_T_AUDIO_DATA = 0x62; //音频数据
	static final int TLV_T_VIDEO_FRAME_INFO = 0x63;//视频帧信息 用于帧格式描述
	/**
	 * I-frame and P-frame payloads carry different tags, so the frame kind is known from the tag
	 * alone.
	 */
	static final int TLV_T_VIDEO_IFRAME_DATA = 0x64;
	static final int TLV_T_VIDEO_PFRAME_DATA = 0x65;
	static final int TLV_T_VIDEO_FRAME_INFO_EX = 0x66;//视频帧信息ex  用于支持双路音频的情况
	/**
	 * The three stream format tags are not in name order: INFO2 is 0xC7, INFO3 is 0xC8, and the
	 * unnumbered INFO is the highest, 0xCB.
	 */
	static final int TLV_T_STREAM_FORMAT_INFO2 = 0xC7;
	static final int TLV_T_STREAM_FORMAT_INFO3 = 0xC8;
	static final int TLV_T_STREAM_FORMAT_INFO = 0xCB;
	static final int TLV_T_STREAM_FILE_INDEX_INFO = 0xD5;
	static final int TLV_T_STREAM_FILE_INFO = 0xD6;
	/**
	 * 0xFFFF is the largest tag in the class and needs 16 bits, as do the control tags above 0xFF
	 * such as 0x1A8, so any field that holds these tags must be at least two bytes wide.
	 */
	static final int TLV_T_STREAM_FILE_END_INFO = 0xFFFF;
	
	// END stream  C2C_Cmd for vsip  device
	

}
