/*
 * Command-line driver that checks the service handshake, encrypts a sample account number, then
 * decrypts the result with the returned key index, printing each step. It also has a console
 * password prompt that keeps asking until the input meets the complexity rules, then stores it in
 * a static field read through getPwd.
 */
package com.zalvedex.CryptClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Test driver for the PCI crypt service client.
 *
 */
public class TestOrderHandler {

    public static final String DELIM = "_##_";

    public static void main(String[] args) throws Exception{

	  // The directly built wrapper and the shared instance from getInstance behave alike, since
	  // the wrapper keeps no per-instance state.
	  PCICryptWrapper wrapper = new PCICryptWrapper();
      String accountNum="9";
      String keyIndex = null;



	  //Call the verifyHandshake()
      PCICryptWrapper.getInstance().verifyHandshake();


      CreditCardInfo ccInfo = PCICryptWrapper.getInstance().encryptText(accountNum, keyIndex);

      String encData = ccInfo.getEncText();
      keyIndex = ccInfo.getKeyIndex();
      System.out.println("Result encData: "+encData);
      System.out.println("Result encCrdtCrdNum: "+ encData+" keyIndex: "+keyIndex);

	  // The key index returned by encryption is passed as the transaction id.
	  String decData = wrapper.decryptText(encData, keyIndex);

	  System.out.println("decrypted data in orderhandler: "+decData);

     }
	private static String maskString(String pString) {
       // Masks by length only: "abc" becomes "***".
       return "*".repeat(pString.length());
    }

     public static void readUserPassword() throws IOException
     {
        System.out.println("Enter readUserPassword");

        if (br == null) br = new BufferedReader(new InputStreamReader(System.in));

	    String passwd = br.readLine();


        String pwdGuideLines = "\n" +
        "---------------------------------------\n" +
        "Should be over eight characters in lengtg\n" +
        "Should combine letters, numbers and special character\n" +
        "Should have at least one upper case and one lower case letters\n" +
        "---------------------------------------";

        System.out.println("passwd: "+maskString(passwd));

        // The lookaheads require a lowercase letter, an uppercase letter, a digit and a
        // non-alphanumeric character, and .{9,} requires at least nine characters; "Passw0rd!"
        // passes, while "Password1" fails for lacking a special character.
        if (!passwd.matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^A-Za-z0-9]).{9,}")) {
            System.out.println("Please enter valid password as per following guideLines" + pwdGuideLines);
            // Invalid input prompts again by recursion, and the return keeps this call from
            // storing the rejected value.
            readUserPassword();
            return;
        }
		TestOrderHandler.setPwd(passwd);


		System.out.println("Returning passwd: "+maskString(passwd));

      }

      /**
       * Stays "default" until readUserPassword stores a valid password through setPwd.
       */
      static String password = "default";

      // one reader for all calls, so that each call reads the next line of the input
      private static BufferedReader br;



     public static void setPwd(String pwd)
     {
       password = pwd;
     }

     public static String getPwd()
     {
       return password;
     }
}
