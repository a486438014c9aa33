/*
 * Hands out at most 32 native H.264 decoders, each bound to a slot id. Class initialization loads
 * the library, calls install, then creates the slot table. newInstance takes the lowest free slot
 * and marks it used only if native init returns 0, otherwise returning null. destroy frees the
 * native decoder and the slot, and finalize calls it.
 */
package com.lib.h264.decoder;

public class H264Decoder {
	private int id = -1;
	private static final boolean[] isUsed;
	private static final int MAX_NUM = 32;

	static {
		System.loadLibrary("H264Decoder");
		install();
		isUsed = new boolean[MAX_NUM];
	}

	private native static int install();

	private H264Decoder(int id) {
		this.id = id;
	}

	public static H264Decoder newInstance() {
		int id = 0;
		for (; id < MAX_NUM; id++) {
			if (!isUsed[id])
				break;
		}
		H264Decoder decoder;
		if (id == MAX_NUM)
			decoder = null;
		else {
			decoder = new H264Decoder(id);
			if ((decoder.init(id) == 0))
				isUsed[id] = true;
			else {
				decoder.id = -1;
				decoder = null;
			}
		}
		return decoder;
	}

	private native int init(int id);

	public int decodeFrame(byte[] dst, int[] spec, byte[] src, int src_size) {
		return (id >= 0) ? decodeFrame(id, dst, spec, src, src_size) : -1;
	}

	private native int decodeFrame(int id, byte[] dst, int[] spec, byte[] src, int src_size);

	private native static void destroy(int id);

	public void destroy() {
		if (id >= 0) {
			destroy(id);
			isUsed[id] = false;
			id = -1;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

}
