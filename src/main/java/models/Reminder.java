/*
 * A serializable reminder for a station. It is stored in preferences and carried in alarm extras,
 * and its time and days say when it fires.
 */
package models;

import java.io.Serializable;
import java.util.ArrayList;

public class Reminder implements Serializable {
    public String stationName;
    public String stationId;
    public Station station;
    // "HH:mm"
    public String time;
    public String timeCode;
    // "MON".."SUN"; empty for a one-time reminder
    public ArrayList<String> days = new ArrayList<>();
    public ArrayList<Station> stations = new ArrayList<>();
}
