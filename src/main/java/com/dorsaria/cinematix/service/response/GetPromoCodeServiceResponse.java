/*
 * Carries a promo-code reply: a result string, a validity flag and a message text.
 */
package com.dorsaria.cinematix.service.response;

import java.io.Serializable;

public class GetPromoCodeServiceResponse implements Serializable {
    public String result;
    public boolean isValid;
    public String message;

}
