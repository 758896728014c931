/*
 * Builds one semicolon-separated record from a location fix plus sensor averages and battery
 * level. Constructors copy the coordinates, a three-letter provider prefix and a device-clock
 * stamp, then pull temperature and humidity averages from a SensorData, which also resets that
 * object's running sample lists. The flag read by isToRegister starts true for location-based
 * records and is cleared when either sensor has no current reading. getRegisterAsString formats
 * the stored values, but its leading counter and its time column are read when it is called, not
 * when the record was built.
 */
package ec.com.ubicar.ubicargo.data;

import android.location.Location;

import ec.com.ubicar.ubicargo.geo.model.Position;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RegisterItem {

    private static final String TAG = "RegisterItem";
    private String sProvider;
    private double dXcord;
    private double dYcord;
    private String sDate;
    private String sTime;
    /**
     * True only after a location-based constructor ran and both sensor readings were present; the
     * empty constructor leaves it false.
     */
    private boolean bWriteInExcel;

    private String temperatureSensorOne;
    private String temperatureSensorTwo;

    private String humiditySensorOne;
    private String humiditySensorTwo;
    private int batteryLevel;

    private int id;
    /**
     * Shared by all instances; each constructor copies its current value into id, while
     * getRegisterAsString prints this static value, not id.
     */
    public static int instanceCounter;

    //Empty constructor
    public RegisterItem() {
        id = instanceCounter;
    }//End Register Item

    public RegisterItem(Location location) {

        id = instanceCounter;

        dXcord = location.getLatitude();
        dYcord = location.getLongitude();
        // Keeps the first three characters, so "gps" stays "gps" and "network" becomes "net"; a
        // provider name shorter than three characters throws StringIndexOutOfBoundsException.
        sProvider = location.getProvider().substring(0,3);

        // The stamp comes from the device clock, not from the fix time; see getReadTimeStamp.
        String date = getReadTimeStamp(location);
        setTimeStamp(date);

        bWriteInExcel = true;
    }//End RegisterItem

    public RegisterItem(Location loc, SensorData sensorData, int battery) {
        this(loc);
        batteryLevel = battery;

        // calculateTemperatureAverage clears the sensor's sample list as a side effect, so
        // building a record consumes the samples gathered since the previous record; a missing
        // reading stores "0.0" and excludes the record from registration.
        if(sensorData.getCurrentTemp() != null){
            setTemperatureSensorOne(sensorData.calculateTemperatureAverage());
        } else {
            setTemperatureSensorOne("0.0");
            bWriteInExcel = false;
        }
        if(sensorData.getCurrentHum() != null){
            setHumiditySensorOne(sensorData.calculateHumidityAverage());
        } else {
            setHumiditySensorOne("0.0");
            bWriteInExcel = false;
        }
    }

    public RegisterItem(Location loc, SensorData sensorData, SensorData sensorDataTwo, int battery) {
        this(loc);
        batteryLevel = battery;

        if(sensorData.getCurrentTemp() != null){
            setTemperatureSensorOne(sensorData.calculateTemperatureAverage());
        } else {
            setTemperatureSensorOne("0.0");
            bWriteInExcel = false;
        }
        if(sensorData.getCurrentHum() != null){
            setHumiditySensorOne(sensorData.calculateHumidityAverage());
        } else {
            setHumiditySensorOne("0.0");
            bWriteInExcel = false;
        }
    }

    /**
     * Same steps as the Location constructor plus the sensor block, but coordinates come from the
     * Position and provider and timestamp from its wrapped Location; the battery value is narrowed
     * to int by the cast.
     */
    public RegisterItem(Position position, SensorData sensorData) {
        id = instanceCounter;
        this.dXcord = position.getLatitude();
        this.dYcord = position.getLongitude();
        this.sProvider = position.getLocation().getProvider().substring(0,3);
        String date = getReadTimeStamp(position.getLocation());
        setTimeStamp(date);
        this.batteryLevel = (int)position.getBattery();
        bWriteInExcel = true;

        if(sensorData.getCurrentTemp() != null){
            setTemperatureSensorOne(sensorData.calculateTemperatureAverage());
        } else {
            setTemperatureSensorOne("0.0");
            bWriteInExcel = false;
        }
        if(sensorData.getCurrentHum() != null){
            setHumiditySensorOne(sensorData.calculateHumidityAverage());
        } else {
            setHumiditySensorOne("0.0");
            bWriteInExcel = false;
        }
    }// End RegisterItem

    public void setLat(double dXcord) {
        this.dXcord = dXcord;
    }//End Lat

    public void setLng(double dYcord) {
        this.dYcord = dYcord;
    }//End lng

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }//End setBatteryLevel

    private String getBatteryLevel() {
        return Integer.toString(batteryLevel);
    }//End getBatteryLevel

    private void setTemperatureSensorOne(String value) {
        this.temperatureSensorOne = value;
    }//End setTemperatureSensorOne

    private String getTemperatureSensorOne() {
        return temperatureSensorOne;
    }//End getTemperatureSensorOne

    private void setHumiditySensorOne(String humSensorOne) {
        humiditySensorOne = humSensorOne;
    }//End setHumiditySensorOne

    private String getHumiditySensorOne() {
        return humiditySensorOne;
    }//End getHumiditySensorOne

    public void setTemperatureSensorTwo(String value){
        this.temperatureSensorTwo = value;
    }

    public void setHumiditySensorTwo(String value){
        this.humiditySensorTwo = value;
    }

    private String getLatAsString(){
        // The English locale forces a dot as decimal separator whatever the device locale, with
        // five decimals, e.g. -2.1709999 becomes "-2.17100"; the comma flag only adds grouping at
        // magnitudes of 1000 or more, which coordinates do not reach.
        return String.format(new Locale("en", "EN"), "%1$,.5f", dXcord);
    }//End getLatAsString

    private String getLngAsString(){
        return String.format(new Locale("en", "EN"), "%1$,.5f", dYcord);
    }//End getLngAsString

    private void setTimeStamp(String tStamp){
        // Expects the "ddMMyyyy HH:mm" form from getStringTimeStamp; a string without a space
        // throws ArrayIndexOutOfBoundsException on index 1.
        sDate = tStamp.split(" ")[0];
        sTime = tStamp.split(" ")[1];
    }//End setTimeStamp

    private String getTimeStampDate(){
        return sDate;
    }//end getTimeStampDate

    private String getTimeStampTime(){
        return sTime;
    }//end getTimeStampTime

    public boolean isToRegister(){
        return bWriteInExcel;
    }//End isToRegister

    private void setToRegister(boolean bReg){
        bWriteInExcel = bReg;
    }//End setToRegister

    public void setProvider(String prov){
        sProvider = prov;
    }

    /**
     * Any prefix other than "gps" is reported as "N". The field itself keeps the prefix.
     */
    public String getProvider(){
        String provider;
        if(sProvider.equals("gps")){
            provider = "G";
        }else{
            provider = "N";
        }
        return provider;
    }

    public String getHumiditySensorTwo() {
        return "0.0";
    }

    public String getTemperatureSensorTwo() {
        return "0.0";
    }

    public String getRegisterAsString() {
        // Field order is fixed: counter;lat;lng;date;time;provider;battery;temperature;humidity.
        // The date dates from construction, but the time column is the device's hour and minute at
        // the moment this method runs.
        return Integer.toString(instanceCounter) + ";" + // tag de generacion del registro
                getLatAsString() + ";" + //Latitude
                getLngAsString() + ";" + //Longitude
                getTimeStampDate() + ";" + // Date
                getCurrentHourAndMin() + ";" + //Time
                getProvider() + ";" + //Provider
                getBatteryLevel() + ";" + //Battery Level
                getTemperatureSensorOne() + ";" + //Temperature
                getHumiditySensorOne(); //Humidity
    }//End getRegisterAsString

    private String getCurrentHourAndMin() {

        // Uses the default locale, unlike the stored date stamp, which is formatted with
        // Locale.US.
        String timeStamp = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(getDeviceTimeStamp());

        return timeStamp;
    }//fin getCurrentHourAndMin

    private String getStringTimeStamp(long timeInMillis) {

        return new SimpleDateFormat("ddMMyyyy HH:mm", Locale.US).format (timeInMillis);
    }//fin getStringTimeStamp

    private long getDeviceTimeStamp() {

        return System.currentTimeMillis();
    }//fin getDeviceTimeStamp

    private String getReadTimeStamp(final Location loc) {

        final long itTime = getDeviceTimeStamp(); //Obtiene la fecha y hora del sistema en long
        // The fix time is only formatted for logging, and only for the gps provider; the returned
        // stamp is always device time.
        final long lcTime = loc.getTime();

        final String date = getStringTimeStamp(itTime);

        String lcDate = "";
        if (loc.getProvider().equals("gps")){

            lcDate = getStringTimeStamp(lcTime);

            MyLog.i("Time Device: " + date + " Location Time: " + lcDate, MyLog.INFORMATION);

        }//End if
        return date;
    }//fin getReadTimeStamp

}//End class RegisterItem
