/*
 * Posts event on the process-wide default EventBus, reaching whatever subscribers are registered
 * there.
 */
package com.view.asim.utils;

import de.greenrobot.event.EventBus;

/**
 * 向默认 EventBus 发送事件。
 */
public class EventBusUtils {

	public static void sendEvent(Object event) {
		EventBus.getDefault().post(event);
	}
}
