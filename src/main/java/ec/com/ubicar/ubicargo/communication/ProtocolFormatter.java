package ec.com.ubicar.ubicargo.communication;

import android.net.Uri;

import ec.com.ubicar.ubicargo.geo.model.Position;

/**
 * Builds the frames sent to the sensor device and the requests sent to the tracking server.
 */
public abstract class ProtocolFormatter {

    /**
     * A device frame: header;message followed by CRLF, the form of the device's own frames.
     */
    public static String formatMessage(String header, String message) {
        return header + ";" + message + "\r\n";
    }

    /**
     * The server request: url with each position field as a query parameter, and the alarm when
     * one is given.
     */
    public static String formatRequest(String url, Position position, String alarm) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("id", position.getDeviceId())
                .appendQueryParameter("timestamp", String.valueOf(position.getTime().getTime() / 1000))
                .appendQueryParameter("lat", String.valueOf(position.getLatitude()))
                .appendQueryParameter("lon", String.valueOf(position.getLongitude()))
                .appendQueryParameter("altitude", String.valueOf(position.getAltitude()))
                .appendQueryParameter("speed", String.valueOf(position.getSpeed()))
                .appendQueryParameter("bearing", String.valueOf(position.getCourse()))
                .appendQueryParameter("accuracy", String.valueOf(position.getAccuracy()))
                .appendQueryParameter("batt", String.valueOf(position.getBattery()))
                .appendQueryParameter("temperature", String.valueOf(position.getTemperature()))
                .appendQueryParameter("humidity", String.valueOf(position.getHumidity()))
                .appendQueryParameter("quota", String.valueOf(position.isQuota()));
        if (alarm != null) {
            builder.appendQueryParameter("alarm", alarm);
        }
        return url + "?" + builder.build().getEncodedQuery();
    }
}
