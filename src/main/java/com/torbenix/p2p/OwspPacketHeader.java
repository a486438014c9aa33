/*
 * Encodes and decodes an 8-byte packet header holding a length and a sequence number, each four
 * bytes. Both directions convert through MyUtil's int2bytes/bytes2int and reverse one field's
 * bytes with ChangeByteOrder.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

		public class OwspPacketHeader
        {   
			public int packet_length;
	        public int packet_seq;
	        public static int GetStructSize()
         	{
         		// Two 4-byte ints, so the header is always 8 bytes.
         		return 4+4;
         	}
	        public byte[] serialize()  throws IOException
	        {
	        	
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
	    		DataOutputStream dos = new DataOutputStream(baos);
	    		MyUtil m_util = new MyUtil();
	    		
	    		// The length is written as int2bytes gives it, and the sequence number follows
	    		// with its four bytes reversed.
	    		dos.write(m_util.int2bytes(this.packet_length), 0,4);
	    		// 序号写入前翻转字节序
	    		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(this.packet_seq),4), 0,4);
	    		
	    		baos.close();
	    		dos.close();
	    		byte[] re = baos.toByteArray();
	    		
	    		return re;
            
	    	}
	    	public static OwspPacketHeader deserialize(byte[] data,int iReadBefore) throws IOException
	    	{
	    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    	    DataInputStream dis = new DataInputStream(bais);
	    		OwspPacketHeader daHead = new OwspPacketHeader();
	    		MyUtil m_util = new MyUtil();

	    		// 跳过前面 iReadBefore 个字节
	    		dis.read(data,0, iReadBefore);
	    		 
	    		byte[] testbyte = new byte[4];
	    		dis.read(testbyte, 0, 4);
	    		// The length bytes are reversed before decoding, while the sequence bytes on the
	    		// next read are decoded in the order received.
	    		daHead.packet_length = m_util.bytes2int(m_util.ChangeByteOrder(testbyte, 4));
	    	
	    		dis.read(testbyte, 0, 4);
	    		daHead.packet_seq= m_util.bytes2int(testbyte);

	    		bais.close();
	    		dis.close();
	    		return daHead;
	    	}
        }
