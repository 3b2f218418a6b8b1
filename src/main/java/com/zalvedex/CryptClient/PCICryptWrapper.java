/*
 * Facade over PCIWSClient that turns client failures into simple return values. Each call builds a
 * fresh PCIWSClient and forwards its arguments; encryptText also splits the service reply into key
 * index and ciphertext and packs them into a CreditCardInfo. Failures are printed to standard
 * output and returned as null for encrypt and decrypt, or as the exception message for the key and
 * password operations. Apart from the lazily created instance from getInstance, no state is shared
 * between calls.
 */
package com.zalvedex.CryptClient;

import java.util.ResourceBundle;

/**
 * Class wrapper for the PCI Web Services Client
 *
 */
public class PCICryptWrapper {

    /**
     * Shared instance from getInstance; the public constructor still allows separate instances,
     * and TestOrderHandler uses both kinds.
     */
    private static PCICryptWrapper cryptWrapper;
    private final static String DELIM = "_##_";
    /**
     * Loaded once when the class initializes, so a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.
        getBundle("com.zalvedex.CryptClient.TestCertificate");

    /**
     *Empty constructor
     */
     public PCICryptWrapper(){   }

    /**
     * Returns a PCICryptWrapper
     *
     * @return PCICryptWrapper
     */
    public static PCICryptWrapper getInstance() {
       // Prints the JVM trust store and key store properties on every call, showing which
       // certificate stores the HTTPS requests will use; an unset property prints as null.
       System.out.println("truststore:>>> " + System.getProperty("javax.net.ssl.trustStore"));
       System.out.println("keyStore:>>> " + System.getProperty("javax.net.ssl.keyStore"));

        // Created on the first call and reused by every later call.
        if (cryptWrapper == null) {
            cryptWrapper = new PCICryptWrapper();
        }
        return cryptWrapper;
    }

    /**
     * Encrypts plain text sent by the caller using Crypt service running at
     * wsUrl
     * @param text The plain text.
     * @param keyIndex The keyIndex
     *
     * @return CreditCardInfo - An object containing encrypted text.
     */
    public CreditCardInfo encryptText(String text, String keyIndex ) {
        CreditCardInfo ccInfo = new CreditCardInfo();
        try {
            PCIWSClient pciClient = new PCIWSClient();
            String encText = pciClient.encryptText(text, keyIndex);
            // The client returns null when the reply contains "error" or a RuntimeException
            // occurred; the caller then gets null rather than an empty CreditCardInfo.
            if(encText == null)
            return null;

            // the service answers "<keyIndex>_##_<encrypted text>"
            if(encText != null && encText.indexOf(DELIM) > -1) {
               // The text before the first delimiter replaces the caller's keyIndex, and the text
               // after the last one becomes the ciphertext: "7_##_AbC" gives keyIndex "7" and
               // encText "AbC". Without a delimiter, the whole reply is stored as ciphertext and
               // the caller's keyIndex is kept.
               keyIndex = encText.substring(0, encText.indexOf(DELIM));
               encText = encText.substring(encText.lastIndexOf(DELIM) + DELIM.length());
            }

            ccInfo.setEncText(encText);
            ccInfo.setKeyIndex(keyIndex);

        } catch (Exception e) {
           System.out.println("An error occurred in encrypting the data, PCICryptWrapper");
           e.printStackTrace();
           return null;
        }
        return ccInfo;
    }

    /**
     * Decrypt encrypted text sent by the caller using Crypt service running at
     * wsUrl
     * @param text The encrypted text.
     * @param trnsctnId The transaction id
     *
     * @return String - The decrypted text.
     */
     public String decryptText(String text, String trnsctnId) {
        String decText = null;
        try {
           PCIWSClient pciClient = new PCIWSClient();

           decText = pciClient.decryptText(text, trnsctnId);
		   // A null from the client is turned into an exception so it takes the same logging path
		   // as other failures; the caller still sees only null.
		   if(decText == null){
             throw (new Exception("error: decryption service returned null"));
           }
        } catch (Exception e) {
           System.out.println("An error occurred in decrypting the data, PCICryptWrapper");
           e.printStackTrace();
           return null;
        }
        return decText;

     }


     /**
     * Sends updateDataKeys request to Crypt service running at
     * wsUrl
     *
     * @param dataPwd Password for PCIData
     *
     * @return Sccess/Failure message
     */
    public String updateDataKeys( String dataPwd ) throws Exception {
        String updateStts = null;
        try {
            PCIWSClient pciClient = new PCIWSClient();
            updateStts = pciClient.updateDataKeys(dataPwd);
            // On success the service's last reply line is returned; any exception is caught and
            // its message returned as the status, so the declared Exception is not thrown from
            // here. A null status is possible when the client swallowed a RuntimeException.
            return updateStts;        } catch (Exception e) {
           System.out.println("An error occurred in updating data keys, PCICryptWrapper");
           e.printStackTrace();
           return e.getMessage();
        }

    }

     /**
     * Sends updateMKey request to Crypt service running at
     * wsUrl
     *
     * @param mPwd1 mPwd1
     * @param mPwd2 mPwd2
     *
     * @return Sccess/Failure message
     */
    public String updateMasterKey( String mPwd1, String mPwd2 ) throws Exception {
        String updateStts = null;
        try {
            PCIWSClient pciClient = new PCIWSClient();
            // Both passwords are forwarded in order as mPwd1 and mPwd2; failures are handled as in
            // updateDataKeys.
            updateStts = pciClient.updateMasterKey(mPwd1, mPwd2);
        } catch (Exception e) {
           System.out.println("An error occurred in updating master key, PCICryptWrapper"+ e.getMessage());
           e.printStackTrace();
            return e.getMessage();
        }
        return updateStts;
    }
     /**
     * Sends refreshInstances request to Crypt service running at
     * wsUrl
     *
     * @return Success/Failure message
     */
    public String refreshInstances() throws Exception {
        String updateStts = null;
        try {
            PCIWSClient pciClient = new PCIWSClient();
            // The client contacts two instances in turn and returns one combined status string.
            updateStts = pciClient.refreshInstances();

        } catch (Exception e) {
           System.out.println("An error occurred in refreshInstances, PCICryptWrapper"+ e.getMessage());
           e.printStackTrace();
            return e.getMessage();
        }
        return updateStts;
    }

    /**
     * Sends resetSpecialMode request to Crypt service running at
     * wsUrl
     *
     *
     * @return Success/Failure message
     */
    public String resetSpecialMode() throws Exception {
        String updateStts = null;
        try {
            PCIWSClient pciClient = new PCIWSClient();
            updateStts = pciClient.resetSpecialMode();
        } catch (Exception e) {
           System.out.println("An error occurred in resetSpecialMode, PCICryptWrapper"+ e.getMessage());
           e.printStackTrace();
            return e.getMessage();
        }
        return updateStts;
    }



    /**
     * checks the handshake with the service
     *
     *
     * @return Void
     */
    public void verifyHandshake( ) throws Exception {
        // Unlike the other methods, this one does not catch exceptions from the client, so they
        // reach the caller.
        PCIWSClient pciClient = new PCIWSClient();
        pciClient.verifyHandshake();
    }

    /**
     * Sends changeDataPwd request to Crypt service running at
     * wsUrl
     *
     * @param exstngDataPwd existing data password
     * @param newDataPwd new data password
     *
     * @return Success/Failure message
     */
    public String changeDataPwd( String exstngDataPwd, String newDataPwd ) throws Exception {
        String updateStts = null;
        try {
            PCIWSClient pciClient = new PCIWSClient();
            // Same status-or-message contract as updateDataKeys.
            updateStts = pciClient.changeDataPwd(exstngDataPwd, newDataPwd);
        } catch (Exception e) {
           System.out.println("An error occurred in changeDataPwd, PCICryptWrapper"+ e.getMessage());
           e.printStackTrace();
            return e.getMessage();
        }
        return updateStts;
    }

     /**
     * Sends changeMasterPwds request to Crypt service running at
     * wsUrl
     *
     * @param  exstngMPwd1,newMPwd1,exstngMPwd2,newMPwd2
     *
     * @return Success/Failure message
     */
    public String changeMasterPwds( String exstngMPwd1, String newMPwd1, String exstngMPwd2, String newMPwd2 ) throws Exception {
        String updateStts = null;
        try {
            PCIWSClient pciClient = new PCIWSClient();
            // The four passwords must be given in the order existing1, new1, existing2, new2,
            // which is the order the client posts them.
            updateStts = pciClient.changeMasterPwds(exstngMPwd1, newMPwd1, exstngMPwd2, newMPwd2);
        } catch (Exception e) {
           System.out.println("An error occurred in changeDataPwd, PCICryptWrapper"+ e.getMessage());
           e.printStackTrace();
            return e.getMessage();
        }
        return updateStts;
    }

}
