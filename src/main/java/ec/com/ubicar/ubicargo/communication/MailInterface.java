package ec.com.ubicar.ubicargo.communication;

import java.util.List;

/**
 * Interface to Mail. Manage error when sending an email
 */
public interface MailInterface {

    /**
     * Mail invokes these on its background send thread, not the UI thread.
     */
    public void onMailSuccess();

    public void onMailError();

    public void onMailException(String exception);

    public void onMailMultipleAttError();

    public void onMailMultipleAttSuccess(List<String> preferences);
}
