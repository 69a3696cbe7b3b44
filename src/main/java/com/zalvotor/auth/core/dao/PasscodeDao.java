/*
 * Looks up a merchant passcode by its passcode value and merchant pin.
 */
package com.zalvotor.auth.core.dao;

import com.zalvotor.auth.core.beans.to.MerchantPasscodeTO;

public interface PasscodeDao {

    MerchantPasscodeTO getMerchantPasscode(String passcode, String pin);
}
