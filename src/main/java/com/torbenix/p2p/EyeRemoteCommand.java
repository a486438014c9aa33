package com.torbenix.p2p;

// 远程网络命令
public enum EyeRemoteCommand {
	/**
	 * Listed first, so it has ordinal 0.
	 */
	Unknown, // 未知;

	Stop, // 停止;

	DirectLeft, // 向左;
	DirectRight, // 向右;
	DirectUp, // 向上;
	DirectDown, // 向下;

	ApertureInc, // 光圈+;
	ApertureDec, // 光圈-;

	FocusInc, // 聚焦+;
	FocusDec, // 聚焦-;

	ZoomIn, // 放大;
	ZoomOut, // 缩小;

	Capture, // 截图;

	Full
}
