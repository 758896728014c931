/*
 * Collects temperature and humidity readings as strings and keeps each in three forms: the last
 * value, a growing list that is averaged and reset when a record is built, and a fixed-size
 * circular buffer giving a rolling average. Alarm limits and the alarm window are read from
 * default shared preferences once, in the constructor. Each checkEventSensor call advances four
 * out-of-range counters from the latest readings and returns true once any counter exceeds the
 * window, noting whether temperature or humidity caused it. Readings must arrive through
 * updateTemp and updateHum for the averages and checks to see them.
 */
package ec.com.ubicar.ubicargo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ec.com.ubicar.ubicargo.AppConstants;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class SensorData {

    private static final String TAG = "SensorData";
    public enum EVENT_ALARM_TYPE {
        EVT_TEMPERATURE,
        EVT_HUMIDITY,
    }

    /**
     * Null until the first alarm fires; afterwards holds the type from the most recent alarm.
     */
    private EVENT_ALARM_TYPE eventAlarm;

    /**
     * Holds the last CIRCULAR_FIFO_BUFFER_SIZE temperature strings; adding to a full buffer evicts
     * the oldest entry.
     */
    private CircularFifoBuffer bufTemperature;
    private int limitMaxTemp ;
    private int limitMinTemp ;
    private int limitMaxHum ;
    private int limitMinHum ;

    /**
     * Alarm window counted in calls to checkEventSensor: the preference value times ten.
     */
    private int eventTime;

    private String currentTemp;
    private String currentHum;

    private ArrayList<Float> temperatureList = new ArrayList<Float>();
    private CircularFifoBuffer bufHumidity;
    private ArrayList<Float> humidityList = new ArrayList<Float>();

    /**
     * Start at zero, so checks run before any reading compare 0.0 against the limits.
     */
    private Float lastMeasuredTempValue = 0.00f;
    private Float lastMeasuredHumidityValue = 0.00f;

    private boolean bSendEmail = false;

    /**
     * Out-of-range counters: each grows by one per check call while the last reading is beyond its
     * limit, and an alarm fires when one exceeds eventTime.
     */
    private int startTimeMaxTemp = 0;
    private int startTimeMaxHum = 0;

    /**
     * In-range counters: once one exceeds eventTime / 2 it clears itself and its matching
     * out-of-range counter.
     */
    private int resetCounterMaxTemp = 0;
    private int resetCounterMaxHum = 0;

    private int startTimeMinTemp = 0;
    private int startTimeMinHum = 0;

    private int resetCounterMinTemp = 0;
    private int resetCounterMinHum = 0;

    public SensorData(Context context){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        temperatureList = new ArrayList<Float>();
        humidityList = new ArrayList<Float>();

        //Values to calculate new value
        bufTemperature = new CircularFifoBuffer(AppConstants.CIRCULAR_FIFO_BUFFER_SIZE);
        bufHumidity = new CircularFifoBuffer(AppConstants.CIRCULAR_FIFO_BUFFER_SIZE);

        // Integer.parseInt is applied to each stored string, so a non-integer preference such as
        // "25.5" makes the constructor throw NumberFormatException.
        setLimitMaxTemp(settings.getString("temperature", context.getString(R.string.settings_temp_default_value)));
        setLimitMaxHum(settings.getString("humidity", context.getString(R.string.settings_hum_default_value)));
        setLimitMinTemp(settings.getString("temperatureMin", context.getString(R.string.settings_temp_min_default_value)));
        setLimitMinHum(settings.getString("humidityMin", context.getString(R.string.settings_hum_min_default_value)));

        setEventTime(settings.getString("event", context.getString(R.string.settings_sampling_default_value)));

    }//End SensorData Constructor

    private void AddTemperature(String sLastTemperature){
        try {
            // An unparseable reading is logged and dropped, leaving currentTemp and the last
            // measured value unchanged.
            Float fLastTemp = Float.parseFloat(sLastTemperature);
            temperatureList.add(fLastTemp);
            lastMeasuredTempValue = fLastTemp;
            currentTemp = sLastTemperature;
        }catch (Exception e){
            MyLog.e(TAG, "Temperature cannot be parser", MyLog.SEVERE);
        }
    }//end AddTemperature

    private void AddToTemperatureBuffer(String sLastTemperature){

        try{
            // Parsed only to reject bad input, so the buffer holds strings that parse again
            // without error when averaged.
            Float.parseFloat(sLastTemperature);
            bufTemperature.add(sLastTemperature);
        }catch (Exception e){
            MyLog.e(TAG, "Temperature cannot be added", MyLog.SEVERE);
        }
    }

    private void AddHumidity(String sLastHumidity){
        try {
            Float fLastHum = Float.parseFloat(sLastHumidity);
            humidityList.add(fLastHum);
            lastMeasuredHumidityValue = fLastHum;
            currentHum = sLastHumidity;
        }catch (Exception e){
            MyLog.e(TAG, "Humidity cannot be parser", MyLog.SEVERE);
        }
    }//end AddHumidity

    private void AddToHumidityBuffer(String sLastHumidity){
        try {
            Float.parseFloat(sLastHumidity);
            bufHumidity.add(sLastHumidity);
        }catch (Exception e){
            MyLog.e(TAG, "Humidity cannot be added", MyLog.SEVERE);
        }
    }//end AddToHumidityBuffer

    public String calculateCurrentTemperature() {

        Float avg = 0.00f;
        if (!bufTemperature.isEmpty()) {
            // Rolling mean over at most the buffer size, leaving the list untouched: buffer
            // "20","21","22" gives "21.00"; an empty buffer returns "0.0", not a two-decimal
            // value.
            for (Object value : bufTemperature) {
                avg = avg + Float.parseFloat((String) value);
            }//end for
            Integer nroSamples = bufTemperature.size();
            avg = avg/nroSamples;
            return String.format(Locale.ENGLISH, "%.2f", avg);
        }

        return Float.toString(avg);
    }

    public String calculateCurrentHumidity() {

        Float avg = 0.00f;
        if (!bufHumidity.isEmpty()) {
            for (Object value : bufHumidity) {
                avg = avg + Float.parseFloat((String) value);
            }//end for
            Integer nroSamples = bufHumidity.size();
            avg = avg/nroSamples;
            return String.format(Locale.ENGLISH, "%.2f", avg);
        }

        return Float.toString(avg);
    }

    public String calculateTemperatureAverage() {

        Float avg = 0.00f;
        if (!temperatureList.isEmpty()) {
            for (Float value : temperatureList) {
                avg = avg + value;
            }//end for
            Integer nroSamples = temperatureList.size();
            // Averages every sample since the previous call, then reseeds the list with the latest
            // reading so the next average starts from it: list [20, 22, 24] returns "22.00" and
            // leaves [24]; adding 26 then gives "25.00".
            temperatureList.clear();
            avg = avg/nroSamples;
            temperatureList.add(lastMeasuredTempValue);
            return String.format(Locale.ENGLISH, "%.2f", avg);
        }

        // Reached only before any reading was ever added, since each average leaves one value
        // behind.
        return Float.toString(avg);
    }//end calculateTemperatureAverage

    /**
     * Same steps as the temperature average, applied to humidityList and the last humidity value.
     */
    public String calculateHumidityAverage() {

        Float avg = 0.00f;
        if (!humidityList.isEmpty()) {
            for (Float value : humidityList) {
                avg = avg + value;
            }//end for
            Integer nroSamples = humidityList.size();
            humidityList.clear();
            avg = avg/nroSamples;
            humidityList.add(lastMeasuredHumidityValue);
            return String.format(Locale.ENGLISH, "%.2f", avg);
        }

        return Float.toString(avg);
    }//end calculateHumidityAverage

    /**
     * Stored only; within this class nothing but these two methods reads or writes it.
     */
    public void setEmailStatus(boolean status){
        bSendEmail = status;
    }//setEmailStatus

    public boolean sendEmailNow(){
        return bSendEmail;
    }//end sendEmailNow

    public String getCurrentTemp() {
        return currentTemp;
    }//end getCurrentTemp

    /**
     * Overwrites what getCurrentTemp returns, which RegisterItem checks for null, without touching
     * the list, buffer or last measured value.
     */
    public void setCurrentTemp(String currentTemp) {
        this.currentTemp = currentTemp;
    }//end setCurrentTemp

    public void updateTemp(String value){
        AddTemperature(value);
        AddToTemperatureBuffer(value);
    }

    public void updateHum(String value){
        AddHumidity(value);
        AddToHumidityBuffer(value);
    }

    public void setCurrentHum(String currentHum) {
        this.currentHum = currentHum;
    }//end setCurrentHum

    public String getCurrentHum() {
        return currentHum;
    }//end getCurrentHum

    public EVENT_ALARM_TYPE getEventAlarmType() {
        return eventAlarm;
    }//end getEventAlarmType

    private void setLimitMaxTemp(String sTemperature){
        limitMaxTemp = Integer.parseInt(sTemperature);
    }

    private void setLimitMinTemp(String sTemperature){
        limitMinTemp = Integer.parseInt(sTemperature);
    }

    private void setLimitMaxHum(String sHumidity){
        limitMaxHum = Integer.parseInt(sHumidity);
    }

    private void setLimitMinHum(String sHumidity){
        limitMinHum = Integer.parseInt(sHumidity);
    }

    private void setEventTime(String sEventTime){
        // E.g. a preference of "3" gives a window of 30 check calls.
        eventTime = Integer.parseInt(sEventTime)*10;
        MyLog.i(TAG, "Tiempo en emitir una alarma "+eventTime, MyLog.INFORMATION);
    }

    private void checkEventMaxTemp(){
        // The int limit is widened to float for the comparison; a NaN reading satisfies neither
        // branch, so neither counter moves.
        if(lastMeasuredTempValue > limitMaxTemp){
            startTimeMaxTemp++;
            MyLog.i(TAG, "Start Time Max Temp: "+startTimeMaxTemp+" "+lastMeasuredTempValue+" "+limitMaxTemp, MyLog.INFORMATION);
        }else if(lastMeasuredTempValue<=limitMaxTemp) {
            resetCounterMaxTemp++;
            // In-range calls need not be consecutive: with eventTime 30 the 16th in-range call
            // clears both counters, and out-of-range calls in between do not reset this reset
            // counter.
            if (resetCounterMaxTemp > (eventTime / 2)) {
                startTimeMaxTemp = 0;
                resetCounterMaxTemp = 0;
            }
        }
    }

    private void checkEventMinTemp(){
        if(lastMeasuredTempValue < limitMinTemp){
            startTimeMinTemp++;
            MyLog.i(TAG, "Start Time Min Temp: "+startTimeMinTemp+" "+lastMeasuredTempValue+" "+limitMinTemp, MyLog.INFORMATION);
        }else if(lastMeasuredTempValue>=limitMinTemp) {
            resetCounterMinTemp++;
            if (resetCounterMinTemp > (eventTime / 2)) {
                startTimeMinTemp = 0;
                resetCounterMinTemp = 0;
            }
        }
    }

    private void checkEventMaxHum(){
        if(lastMeasuredHumidityValue > limitMaxHum){
            startTimeMaxHum++;
            MyLog.i(TAG, "Start Time Max Hum "+startTimeMaxHum+" "+limitMaxHum+" "+lastMeasuredHumidityValue, MyLog.INFORMATION);
        }else if(lastMeasuredHumidityValue<=limitMaxHum) {
            resetCounterMaxHum++;
            if (resetCounterMaxHum > (eventTime / 2)) {
                startTimeMaxHum = 0;
                resetCounterMaxHum = 0;
            }
        }
    }

    private void checkEventMinHum(){
        if(lastMeasuredHumidityValue < limitMinHum){
            startTimeMinHum++;
            MyLog.i(TAG, "Start Time Min Hum "+startTimeMinHum+" "+limitMinHum+" "+lastMeasuredHumidityValue, MyLog.INFORMATION);
        }else if(lastMeasuredHumidityValue>=limitMinHum) {
            resetCounterMinHum++;
            if (resetCounterMinHum > (eventTime / 2)) {
                startTimeMinHum = 0;
                resetCounterMinHum = 0;
            }
        }
    }

    /**
     * Elapsed time is measured only as a count of calls to this method, so the window depends on
     * how often the caller runs it.
     */
    public boolean checkEventSensor(){

        boolean bSuccess = false;

        checkEventMaxTemp();
        checkEventMinTemp();

        checkEventMaxHum();
        checkEventMinHum();

        // With eventTime 30, a reading above the maximum on 31 calls, without 16 in-range calls in
        // between, makes this true on the 31st call.
        if(startTimeMaxTemp>eventTime || startTimeMaxHum>eventTime || startTimeMinTemp>eventTime || startTimeMinHum>eventTime){
            bSuccess = true;
            MyLog.i(TAG, TAG+" SENDING MAIL ", MyLog.INFORMATION);
            if(startTimeMaxTemp > eventTime) {
                startTimeMaxTemp = 0;
                resetCounterMaxTemp = 0;
                eventAlarm = EVENT_ALARM_TYPE.EVT_TEMPERATURE;
            }

            if(startTimeMinTemp > eventTime) {
                startTimeMinTemp = 0;
                resetCounterMinTemp = 0;
                eventAlarm = EVENT_ALARM_TYPE.EVT_TEMPERATURE;
            }

            // Humidity checks run after the temperature ones, so if both fire in the same call
            // eventAlarm ends as EVT_HUMIDITY; each counter past the window is reset with its
            // in-range counter.
            if(startTimeMaxHum > eventTime) {
                startTimeMaxHum = 0;
                resetCounterMaxHum = 0;
                eventAlarm = EVENT_ALARM_TYPE.EVT_HUMIDITY;
            }

            if(startTimeMinHum > eventTime) {
                startTimeMinHum = 0;
                resetCounterMinHum = 0;
                eventAlarm = EVENT_ALARM_TYPE.EVT_HUMIDITY;
            }
        }//end if

        return bSuccess;
    }

}//end SensorData class
