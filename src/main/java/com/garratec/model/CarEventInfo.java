/*
 * Data types for a vehicle's event timeline: an event kind, its time and an untyped payload, plus
 * nested holders for register, trip and alarm payloads.
 */
package com.garratec.model;

import java.util.Date;

public class CarEventInfo {
    //事件类型：车辆登录、行驶、停车、报警、跨城
    public enum EventType {
        EVENT_TYPE_REGISTER,
        EVENT_TYPE_TRIP,
        EVENT_TYPE_STOP,
        EVENT_TYPE_ALARM,
        EVENT_TYPE_CROSS_CITY
    }

    //报警类型：超速、进入区域、离开区域
    public enum AlarmType {
        ALARM_TYPE_OVERSPEED,
        ALARM_TYPE_INAREA,
        ALARM_TYPE_OUTAREA
    }

    //事件
    public EventType eventType;
    public Date eventTime;
    public Object eventData = null;


    //登录事件
    public class CarRegisterEvent {
        public String registerMan;
    }

    //行驶事件
    public static class CarTripEvent {
        public Date startTime;
        public String fromLocation;
        public Date endTime;
        public String toLocation;
        public double tripMileage;
    }

    /**
     * Like CarRegisterEvent, this is an inner non-static class, so creating one needs an enclosing
     * CarEventInfo instance, unlike the static CarTripEvent.
     */
    public class CarAlarmEvent {
        public AlarmType alarmType;
        public double alarmPosLon;
        public double alarmPosLat;
        public Object alarmAppendData;
    }
}
