/*
 * Holds one Smack packet with a target send count and a running counter. Each sendPacket call
 * sends the same packet on the given connection and then adds one to the counter. isCountEnough
 * reports when the two match.
 */
package com.view.asim.utils;

import com.view.asim.dbg.Log;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * 带有数量的packet
 * 用法为，将要发送的packet加入PacketWithCount,
 *   count即为将要发送的packet的重复数量，初始化PacketWithCount后，调用sendPacket立即发送，并且对current++
 *   当current等于count时，调用getPacket获取此packet。
 */
public class PacketwithCount {
	int count=1;//需要重复发送的数量
	int currentCount=0;
	Packet packet;
	
	public PacketwithCount(int _count,Packet _packet){
		count=_count;
		packet=_packet;
	}
	
	public int getCount(){
		return count;
	}
	public void setCount(int c){
		count=c;
	}
	public Packet getPacket(){
		return packet;
	}
	public void setPacket(Packet p){
		packet=p;
	}
	public int getCurrentCount(){
		return currentCount;
	}
	public void setCurrentCount(int c){
		currentCount=c;
	}	
	
	/**
	 * True only on exact equality. With count = 3, the third send makes it true, and a fourth send
	 * (current 4) makes it false again.
	 */
	public boolean isCountEnough(){
		boolean enough=false;
		if(currentCount==count){
			enough=true;
		}
		return enough;
	}
	public void sendPacket(XMPPConnection con){
		Log.i("packet with count","id is ::"+packet.getPacketID()+"::count before send is::"+currentCount);
		con.sendPacket(getPacket());
		// The counter rises only after con.sendPacket returns, so a send that throws is not
		// counted.
		currentCount++;
		
	}
}
