/*
 * Declares the storage operations on merchant users that the authentication code calls. The
 * look-ups return MerchantUserTO by username, pin, profile id, merchant id or employee pin.
 * createNewUser takes an AuthUser, as the example does.
 */
package com.zalvotor.auth.core.dao;

import com.zalvotor.auth.core.beans.AuthUser;
import com.zalvotor.auth.core.beans.to.MerchantUserTO;
import com.zalvotor.auth.core.beans.to.ResetPasswordTO;

/**
 * Merchant users: look-ups, retry counts, creation and password resets.
 */
public interface ProfileDao {

    void incrementPasswordRetryCount(String id, String merchantId, Long lastLoginDate);

    MerchantUserTO getUserByUsernameAndPinNumber(String username, String pin);

    MerchantUserTO getUserByProfileId(Long profileId);

    MerchantUserTO getUserByUsername(String username);

    MerchantUserTO getUserByUsernameAndMerchantId(String username, String merchantId);

    MerchantUserTO getUserByEmployeePinAndPinNumber(String employeePin, String merchantPin);

    void resetPasswordCount(String id, String merchantId, Long lastLoginDate);

    void updateLastLoginTime(String id, String merchantId, Long date);

    void createNewUser(AuthUser authUser);

    void updateRetryCount(Integer newRetryCount, boolean userStatus, String userId, String pin);

    void updateRetryCountByMerchantId(Integer newRetryCount, boolean userStatus, String userId, String merchantId);

    /**
     * Together with getPasswordResetTOByToken, updatePassword and
     * updatePasswordResetTokenAsComplete, this stores a reset token with its validity period so it
     * can be read back and closed later.
     */
    boolean savePasswordResetToken(String token, long resetPasswordValidityPeriod, String userId);

    ResetPasswordTO getPasswordResetTOByToken(String token);

    /**
     * Takes the password in two forms, mwsPassword and the AES password with its salt, matching
     * the two password fields of AuthUser. It also sets activation and the retry count.
     */
    boolean updatePassword(String id, String mwsPassword, String aesPassword, String aesSalt, boolean activateUser,
            int passwordRetryCount);

    boolean updatePasswordResetTokenAsComplete(String id);
}
