/*
 * Carries one report's fields as plain mutable values, which ProtocolFormatter.formatRequest turns
 * into query parameters. The Location constructors read every fix value once, at construction, and
 * also keep the Location itself. The empty constructor leaves all fields at their defaults for the
 * setters to fill. No constructor sets temperature or humidity; they stay 0 until their setters
 * run.
 */
package ec.com.ubicar.ubicargo.geo.model;

import android.location.Location;

import java.util.Date;

/**
 * One position report for the tracking server: a fix or a register line, with the battery and
 * the sensor readings.
 */
public class Position {

    /**
     * Sent as the id parameter.
     */
    private String deviceId;
    /**
     * Sent as whole seconds: formatRequest divides getTime() by 1000, so a time of 12,345 ms goes
     * out as 12.
     */
    private Date time;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * From Location.getSpeed, which Android gives in metres per second.
     */
    private double speed;
    /**
     * Bearing in degrees from Location.getBearing, sent as the bearing parameter.
     */
    private double course;
    /**
     * From Location.getAccuracy, in metres.
     */
    private double accuracy;
    /**
     * Sent as the batt parameter; PositionProvider.getBatteryLevel gives such a value in percent.
     */
    private double battery;
    private double temperature;
    private double humidity;
    /**
     * True when the fix is a last known location rather than a live one.
     */
    private boolean quota;
    /**
     * The source fix itself, kept alongside the values read from it.
     */
    private Location location;

    /**
     * Leaves time null, and formatRequest reads getTime().getTime(), so setTime must be called
     * before the position is sent; getLocation returns null.
     */
    public Position() {
    }

    /**
     * A live fix, so quota is false.
     */
    public Position(String deviceId, Location location, double battery) {
        this(deviceId, location, battery, false);
    }

    public Position(String deviceId, Location location, double battery, boolean quota) {
        this.deviceId = deviceId;
        this.location = location;
        // location must not be null; its epoch milliseconds become the report time.
        this.time = new Date(location.getTime());
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.speed = location.getSpeed();
        this.course = location.getBearing();
        this.accuracy = location.getAccuracy();
        this.battery = battery;
        this.quota = quota;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getCourse() {
        return course;
    }

    public void setCourse(double course) {
        this.course = course;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getBattery() {
        return battery;
    }

    public void setBattery(double battery) {
        this.battery = battery;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public boolean isQuota() {
        return quota;
    }

    /**
     * The fix this position was made from; null for positions read from a register file.
     */
    public Location getLocation() {
        return location;
    }
}
