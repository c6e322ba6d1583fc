package com.adventnet.appmanager.fault;

import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here.
 * Business hours are defined with defineBusinessHours; a login is allowed within them.
 */
public class AMThresholdApplier {

    private static final Map<Long, LocalTime[]> HOURS = new ConcurrentHashMap<Long, LocalTime[]>();

    public static void defineBusinessHours(long id, LocalTime start, LocalTime end) {
        HOURS.put(id, new LocalTime[] {start, end});
    }

    /** True when now lies within the business hours of that id, or when they are not defined. */
    public static boolean checkforBussinessHour(Long businessHoursId, Integer businessHoursType) {
        LocalTime[] hours = HOURS.get(businessHoursId);
        LocalTime now = LocalTime.now();
        return hours == null || (!now.isBefore(hours[0]) && now.isBefore(hours[1]));
    }
}
