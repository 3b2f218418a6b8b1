/*
 * Sends each crypt operation as an HTTP POST of form parameters to a fixed service endpoint and
 * returns the last line of the response body. Each public method builds its own HttpClient and
 * PostMethod, adds parameters, and hands both to postRequest, which requires status 200, reads the
 * body and always releases the connection. RuntimeExceptions are printed and turned into null;
 * checked exceptions, such as a non-200 status, propagate. encryptText and decryptText also treat
 * any reply containing "error" as failure, and verifyHandshake issues a GET and only logs the
 * status.
 */
package com.zalvedex.CryptClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * This class provides programatic access to PCI WebServices
 *
 */
public class PCIWSClient {

    /**
     * The endpoints are fixed constants; the two refresh endpoints use plain HTTP on two different
     * ports, one per instance, while the rest use HTTPS.
     */
    private static final String encUri="https://crypt.service.example/CryptWS/encrypt";
    private static final String decUri="https://crypt.service.example/CryptWS/decrypt";
    private static final String updateDataKeys="https://crypt.service.example/CryptWS/updateDataKeys";
    private static final String updateMKey="https://crypt.service.example/CryptWS/updateMKey";
    private static final String isAliveUri="https://crypt.service.example/CryptWS/isAliveUri";
    private static final String refreshInstance1="http://crypt.service.example:9180/CryptWS/refreshInstances";
    private static final String refreshInstance2="http://crypt.service.example:9181/CryptWS/refreshInstances";
    private static final String resetSpecialMode="https://crypt.service.example/CryptWS/resetSpecialMode";
    private static final String changeMasterPwds="https://crypt.service.example/CryptWS/changeMasterPwds";
    private static final String changeDataPwd="https://crypt.service.example/CryptWS/changeDataPwd";

    /**
     * Encrypts plain text sent by the caller using Crypt service running at
     * wsUrl
     * @param text plain text needs to be encrypted
     *
     * @return String
     * @throws Exception
     */
    public String encryptText(String text, String keyIndex ) throws Exception {
       String encText = "";
       // A null key index is sent as an empty string, so the form parameter is always present.
       if(keyIndex == null)
            keyIndex = "";
       try {
          HttpClient client = new HttpClient();
          PostMethod method = new PostMethod( encUri  );
          method.addParameter("plainText", text);
          method.addParameter("keyIndex", keyIndex );

		  encText = postRequest(client, method);
          // Any occurrence of "error" in the reply, at the start or elsewhere, makes the result
          // null; for example, a reply "error: bad key" returns null.
          if((encText.indexOf("error") != -1) || (encText.startsWith("error"))){
			System.out.println("bad server.. no donuts for you..");
			encText = null;
		  }

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return encText;
    }

    /**
     * Decrypts encrypted text sent by the caller using Crypt service running at
     * wsUrl
     * @param encText encrypted text.
     *
     * @return String
     * @throws Exception
     */
    public String decryptText( String encText, String trnsctnId ) throws Exception {
        String decText = "";
        try {
            HttpClient client = new HttpClient();
            PostMethod method = new PostMethod( decUri );
            // The transaction id is sent as its own form parameter beside the ciphertext;
            // TestOrderHandler passes the key index it got from encryption as this value.
            method.addParameter("trnsctnId", trnsctnId);
            method.addParameter("encText", encText);

			decText = postRequest(client, method);
			// Same "error" substring rule as encryptText.
			if((decText.indexOf("error") != -1) || (decText.startsWith("error"))){
			  System.out.println("bad server.. no donuts for you..");
			  decText = null;
			}


        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return decText;
    }

    /**
     * Sends updateDataKeys request to Crypt service running at
     * wsUrl
     * @param dataPwd
     *
     * @return String
     * @throws Exception
     */
      public String updateDataKeys( String dataPwd ) throws Exception {
        String updateStts = "";
        try {
            HttpClient client = new HttpClient();
            PostMethod method = new PostMethod( updateDataKeys );
            // The status is whatever last line the service returns; unlike encrypt and decrypt, it
            // is not checked for "error".
            method.addParameter("dataPwd", dataPwd);

            updateStts = postRequest(client, method);

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return updateStts;
    }

    /**
     * Sends updateMKey request to Crypt service running at
     * wsUrl
     * @param mPwd1
     * @param mPwd2
     *
     * @return String
     * @throws Exception
     */
      public String updateMasterKey( String mPwd1, String mPwd2 ) throws Exception {
        String updateStts = "";
        try {
            HttpClient client = new HttpClient();
            PostMethod method = new PostMethod( updateMKey );
            method.addParameter("mPwd1", mPwd1);
            method.addParameter("mPwd2", mPwd2);

            updateStts = postRequest(client, method);

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return updateStts;
    }

    /**
     * Sends RefreshInstances request to Crypt service running at
     * wsUrl
     *
     * @return String
     * @throws Exception
     */
      public String refreshInstances() throws Exception {
        String updateStts = "";
        try {
            HttpClient client = new HttpClient();
            // Both requests share one HttpClient and run in sequence; if the first throws a
            // checked exception, the second instance is never contacted.
            PostMethod method = new PostMethod( refreshInstance1 );
			updateStts = postRequest(client, method);

			method = new PostMethod( refreshInstance2 );

            // Joins both replies: "ok" and "ok" become "updateStts for instance1: ok, updateStts
            // for instance2: ok".
            updateStts = "updateStts for instance1: "+updateStts+", updateStts for instance2: "+postRequest(client, method);

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return updateStts;
    }

     /**
     * Sends resetSpecialMode request to Crypt service running at
     * wsUrl
     *
     * @return String
     * @throws Exception
     */
      public String resetSpecialMode() throws Exception {
        String updateStts = "";
        try {
            HttpClient client = new HttpClient();
            PostMethod method = new PostMethod( resetSpecialMode );
            updateStts = postRequest(client, method);

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return updateStts;
    }

     /**
     * Sends changeDataPwd request to Crypt service running at
     * wsUrl
     * @param exstngDataPwd
     * @param newDataPwd
     *
     * @return String
     * @throws Exception
     */
      public String changeDataPwd( String exstngDataPwd, String newDataPwd ) throws Exception {
        String updateStts = "";
        try {
            HttpClient client = new HttpClient();
            PostMethod method = new PostMethod( changeDataPwd );
            method.addParameter("exstngDataPwd", exstngDataPwd);
            method.addParameter("newDataPwd", newDataPwd);

            updateStts = postRequest(client, method);

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return updateStts;
    }

    /**
     * Sends changeMasterPwds request to Crypt service running at
     * wsUrl
     * @param exstngMPwd1
     * @param newMPwd1
     * @param exstngMPwd2
     * @param newMPwd2
     *
     * @return String
     * @throws Exception String
     */
      public String changeMasterPwds( String exstngMPwd1, String newMPwd1, String exstngMPwd2, String newMPwd2 ) throws Exception {
        String updateStts = "";
        try {
            HttpClient client = new HttpClient();
            PostMethod method = new PostMethod( changeMasterPwds );
            // Each existing master password is posted next to its replacement, under parameter
            // names that match the arguments.
            method.addParameter("exstngMPwd1", exstngMPwd1);
            method.addParameter("newMPwd1", newMPwd1);
            method.addParameter("exstngMPwd2", exstngMPwd2);
            method.addParameter("newMPwd2", newMPwd2);

            updateStts = postRequest(client, method);

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return updateStts;
    }

    // Executes the request and returns the last line of the response body
    public String postRequest(HttpClient client, PostMethod method)throws Exception{
		String line = "";
        String encText = "";
	  try {
	 	int statusCode = client.executeMethod( method );
	 	if (statusCode != HttpStatus.SC_OK) throw new Exception("error: service returned statusCode: " + statusCode);
	    InputStream rstream = method.getResponseBodyAsStream();
	    BufferedReader br = new BufferedReader(new InputStreamReader(rstream));
		// Each line overwrites the one before, so only the last survives: the body
		// "header\nresult" yields "result", and an empty body yields "".
		while( (line = br.readLine())!= null){
	      encText = line;
		}
		br.close();
	  } finally {
		method.releaseConnection();
	  }
        return encText;
	}


     /**
      * The status code is only printed, never compared; a RuntimeException is printed and
      * swallowed, while checked exceptions from executeMethod propagate to the caller.
      */
     public void verifyHandshake( ) throws Exception {
     System.out.println("Enter isValidHandshake");
        int statusCode;
        try {
            HttpClient client = new HttpClient();
            GetMethod method = new GetMethod(isAliveUri );
            statusCode = client.executeMethod( method );
            // Released right after execution because the response body is never read.
            method.releaseConnection();
            System.out.println("Handshake is Valid and service returned statusCode: "+statusCode+" for test uri");
     } catch (RuntimeException e) {
        System.out.println("sevice not alive...");
        e.printStackTrace();
      }
    }

}
