/*
 * Serializable value object for one alarm entry.
 */
package com.torbenix.p2p;

import java.io.Serializable;

public class AlarmMessage implements Serializable{
    private int m_type;  
    private String m_message;
    private String alarminfo;
    private String recordName;
    private String channelId;
    private String alarmTime;
    /**
     * This form fills only type and message; the alarm fields stay null.
     */
    public AlarmMessage(int mtype, String mmess) {
    	m_type = mtype;
    	m_message = mmess;
    }
    /**
     * This form fills only the alarm fields; type stays 0 and message stays null.
     */
    public AlarmMessage(String alarminfo,String recordName,String channelId,String alarmTime){
    	this.alarminfo = alarminfo;
    	this.recordName = recordName;
    	this.channelId = channelId;
    	this.alarmTime = alarmTime;
    }
    public String alarminfo() {return alarminfo;}
    public String recordName() {return recordName;}
    public String channelId() {return channelId;}
    public String alarmTime() {return alarmTime;}
    public int type() {return m_type;}
    public String message() {return m_message;}
}
