package top.brimetor.cf_oaid;

/** Receives the device advertising ids (empty strings when they cannot be had). */
public interface OAIDCallback {
    void onResult(String oaid, String vaid, String aaid);
}
