/*
 * Plain data holder for a card's id, number, expiry month and year, plus the encrypted text and
 * key index that PCICryptWrapper fills in after encryption; every field is a public String, so
 * callers can also read and write them directly.
 */
package com.zalvedex.CryptClient;

/**
* The CreditCardInfo class is used to hold Credit card related info
*/

public class CreditCardInfo
{
	public String creditCardId;
	public String cardNumber;
	public String expMonth;
	public String expYear;
	public String encryptedText;
	public String keyIndex;
	
	public CreditCardInfo()
	{
	   
	}
	
	public String getCreditCardId()
	{
        return creditCardId;
    }

	public void setCreditCardId( String inCreditCardId )
	{
        this.creditCardId = inCreditCardId;
    }
    
	public String getExpMonth()
	{
        return this.expMonth;
    }

	public void setExpMonth( String inExpMonth )
	{
        this.expMonth = inExpMonth;
    }
    
	public String getExpYear()
	{
        return this.expYear;
    }

	public void setExpYear( String inExpYear )
	{
        this.expYear = inExpYear;
    }
    
	public String getCardNumber()
	{
        return this.cardNumber;
    }

	public void setCardNumber( String inCardNumber )
	{
        this.cardNumber = inCardNumber;
    }
	
	/**
	 * The EncText accessors read and write the encryptedText field; PCICryptWrapper.encryptText
	 * sets it together with keyIndex.
	 */
	public String getEncText(){
		return encryptedText;
	}

	public void setEncText(String encText){
		this.encryptedText = encText;					
	}
	
	public String getKeyIndex(){
		return keyIndex;
	}
	public void setKeyIndex(String inKeyIndex){
		this.keyIndex = inKeyIndex;
	}
}
