/*
 * Collects registration fields, validates them, sends them as a POST to /user/{username} and turns
 * a successful reply into a User. Callers set the fields through the setters. executeInternal runs
 * every validator before the superclass performs the request, and preExecute copies the fields
 * into the request parameters, adding the optional ones only when present. deserializeJSON reads
 * the reply into the user returned by getUser, or throws a RegistrationException carrying the
 * server's message. preValidate lets callers run the same checks before executing.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.RegistrationException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.User;
import org.apache.commons.validator.routines.EmailValidator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserRegistration class implements user registration logic over PhotobucketAPI.
 */
public class UserRegistrationStrategy extends SimpleSslStrategy implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(UserRegistrationStrategy.class);

    private String username;
    private String password;
    /**
     * Optional; when it is null, validatePassword skips the match check.
     */
    private String passwordConfirmation;
    private String email;
    private Calendar birthday;
    private Gender gender;
    /**
     * Expected to be two characters; validateCountryCode enforces only that length.
     */
    private String countryCode;
    private TOS termsOfService;
    private String firstName;
    private String lastName;
    /**
     * Sent zero-padded to five digits, since an Integer holds no leading zeros.
     */
    private Integer zipCode;
    private Integer cellPhone;
    private String cobrand;

    public enum Gender {

        /**
         * toString yields the one-letter code sent as the gender parameter, e.g. FEMALE gives "F".
         */
        MALE("M"), FEMALE("F");

        private String gender;

        private Gender(String gender) {
            this.gender = gender;
        }

        @Override
        public String toString() {
            return gender;
        }
    }

    public enum TOS {

        /**
         * toString yields "true" or "false", which is the value sent as tosaccepted.
         */
        ACCEPTED(true), DENIED(false);
        private boolean accepted = false;

        private TOS(boolean accepted) {
            this.accepted = accepted;
        }

        @Override
        public String toString() {
            return String.valueOf(accepted);
        }
    }
    
    /**
     * Null until deserializeJSON handles a successful reply.
     */
    private User user;

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getMethod() {
        return "post";
    }

    @Override
    protected String getRequestPath() {
        String encodedUsername = null;
        try {
            // UTF-8 is a charset every Java runtime must support, so the checked exception is
            // rethrown unchecked rather than declared.
            encodedUsername = URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding", e);
        }
        return "/user/" + encodedUsername;
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            if (response.getResponseCode() == (HTTPResponseCode.SUCCESS.getCode())) {
                JSONObject json = new JSONObject(response.getResponseString());
                JSONObject content = json.getJSONObject("content");

                // A fresh User for each successful reply replaces any earlier one.
                user = new User();
                user.setUsername(content.getString("username"));
                // None of the reply fields read here is a password, so the one that was submitted
                // is copied in.
                user.setPassword(password);
                user.setAlbumUrl(content.getString("album_url"));
                // Flags come as integers; any non-zero value counts as true.
                user.setPremium(content.getInt("premium") != 0);
                user.setPublic(content.getInt("public") != 0);
                user.setMegabytesAllowed(content.getInt("megabytes_allowed"));
                user.setMegabytesUsed(content.getInt("megabytes_used"));
                // The size arrives as an integer and is stored as its decimal string, e.g. 3
                // becomes "3".
                user.setPreferredPictureSize(String.valueOf(content.getInt("preferred_picture_size")));
                user.setTotalPictures(content.getInt("total_pictures"));

            } else {
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                // Server errors surface as a RegistrationException with the HTTP status and the
                // code and message from the body.
                throw new RegistrationException(message, response.getResponseCode(), responseCode);
            }
        } catch (JSONException e) {
            // A reply that isn't valid JSON, or that lacks a field read above, is reported as a
            // SerializationException.
            throw new SerializationException(e.getMessage(), e);
        }
    }

    public User getUser() {
        return user;
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
        // NO XML
    }

    @Override
    protected void preExecute() {
        super.preExecute();
        Map<String, String> params = api.getParameters();
        params.put("password", password);
        params.put("email", email);
        // Birthday, gender and terms of service are read without null checks, so these lines rely
        // on validation having already rejected missing values.
        params.put("birthyear", String.valueOf(birthday.get(Calendar.YEAR)));
        // Calendar months start at zero, so March (2) is sent as "3".
        params.put("birthmonth", String.valueOf(birthday.get(Calendar.MONTH) + 1));
        params.put("birthday", String.valueOf(birthday.get(Calendar.DATE)));
        params.put("gender", gender.toString());
        params.put("country", countryCode);
        params.put("tosaccepted", termsOfService.toString());
        if (StringUtils.isNotBlank(firstName)) {
            params.put("firstname", firstName);
        }
        if (StringUtils.isNotBlank(lastName)) {
            params.put("lastname", lastName);
        }
        if (zipCode != null) {
            // Zip codes are left-padded to five digits, e.g. 2134 is sent as "02134".
            params.put("zipcode", String.format("%05d", zipCode));
        }
        if (cellPhone != null) {
            params.put("cellphone", cellPhone.toString());
        }
        if (StringUtils.isNotBlank(cobrand)) {
            params.put("cobrand", cobrand);
        }
    }

    @Override
    protected void executeInternal() throws RegistrationException, Exception {
        // Validation runs first, so an invalid field throws RegistrationException before
        // super.executeInternal is reached.
        validateRequestFields();
        super.executeInternal();
    }

    /**
     * The checks run in this order and the first failure is thrown, so when several fields are bad
     * the email error is reported first. The method returns true only when all checks pass.
     */
    private boolean validateRequestFields() throws RegistrationException {
        validateEmail();
        validateUsername();
        validatePassword();
        validateBirthday();
        validateCountryCode();
        validateGender();
        validateTOS();
        validateZip();
        validateCellPhone();
        return true;
    }

    public void validateUsername() throws RegistrationException {
        if (StringUtils.isBlank(username)) {
            throw new RegistrationException("Username is blank");
        }
        // Length must be 3 to 50. The first character must be a letter, digit or underscore, and
        // the rest may also include hyphens, e.g. "-ab" fails and "a-b" passes.
        if (username.length() < 3 || username.length() > 50 || !Pattern.matches("^[a-zA-Z0-9_][-a-zA-Z0-9_]+$", username)) {
            throw new RegistrationException(
                    "Usernames must be at least 3 characters long.  They can only contain characters a-z, A-Z, 0-9, -, _, and must begin with either a letter, a number, or an underscore.");
        }
    }

    public void validatePassword() throws RegistrationException {
        if (StringUtils.isBlank(password)) {
            throw new RegistrationException("Password is blank");
        }
        // Length must be 6 to 50, using only letters, digits, underscores and hyphens, and the
        // first character may not be 0, e.g. "0abcde" fails while "abcde0" passes.
        if (password.length() < 6 || password.length() > 50 || !Pattern.matches("^[a-zA-Z1-9_-][a-zA-Z0-9_-]+$", password)) {
            throw new RegistrationException(
                    "Passwords must be at least 6 characters long. They can only contain the characters a-z, A-Z, 0-9, -, _, contain no spaces, and cannot start with a zero.");
        }
        // The confirmation is checked only when one was set; a null confirmation skips the match.
        if (passwordConfirmation != null && !StringUtils.equals(password, passwordConfirmation)) {
            throw new RegistrationException("Passwords do not match");
        }
    }

    public void validateEmail() throws RegistrationException {
        if (StringUtils.isBlank(email)) {
            throw new RegistrationException("Email is blank");
        }
        // Format checking is delegated to the commons-validator EmailValidator.
        if (!EmailValidator.getInstance().isValid(email)) {
            throw new RegistrationException("Email does not appear valid");
        }
    }

    public void validateCountryCode() throws RegistrationException {
        if (StringUtils.isBlank(countryCode)) {
            throw new RegistrationException("Country is blank");
        }
        // Only the length is checked, e.g. "US" passes and "USA" fails.
        if (StringUtils.isNotBlank(countryCode) && countryCode.length() != 2) {
            throw new RegistrationException("Country Code must be 2 letters");
        }
    }

    public void validateBirthday() throws RegistrationException {
        if (birthday == null) {
            throw new RegistrationException("Birthday is blank");
        }
    }

    public void validateGender() throws RegistrationException {
        if (gender == null) {
            throw new RegistrationException("Gender is blank");
        }
    }

    public void validateTOS() throws RegistrationException {
        // Both DENIED and null fail.
        if (termsOfService != TOS.ACCEPTED) {
            throw new RegistrationException("Terms Of Service has not been accepted");
        }

    }

    public void validateZip() throws RegistrationException {
        // Padding only adds digits, so this fails only for values that print with more than five
        // characters, e.g. 123456.
        if (zipCode != null && String.format("%05d", zipCode).length() != 5) {
            throw new RegistrationException("Zip Code is invalid");
        }
    }

    public void validateCellPhone() throws RegistrationException {
        // The number must print as exactly ten characters, e.g. 5551234 fails.
        if (cellPhone != null && cellPhone.toString().length() != 10) {
            throw new RegistrationException("Cell Phone is invalid");
        }
    }

    /**
     * Runs the same checks that executeInternal runs, without sending anything, and throws on the
     * first invalid field.
     */
    public void preValidate() throws RegistrationException {
        validateRequestFields();
    }

    @Override
    public int hashCode() {
        // Built only from the user parsed out of the reply, so every instance with no successful
        // registration yet gets the same hash.
        return new HashCodeBuilder(29, 31).append(user).toHashCode();
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // With the identity hash off, the key depends only on the appended field values, so equal
        // registrations yield the same md5 key.
        stringStyle.setUseIdentityHashCode(false);
        return md5(new ToStringBuilder(this, stringStyle).append(username).append(password).append(email).append(birthday)
                .append(gender).append(countryCode).append(firstName).append(lastName).append(zipCode)
                .append(email).append(cobrand).toString());
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the passwordConfirmation
     */
    public String getPasswordConfirmation() {
        return passwordConfirmation;
    }

    /**
     * @param passwordConfirmation the passwordConfirmation to set
     */
    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the birthday
     */
    public Calendar getBirthday() {
        return birthday;
    }

    /**
     * @param birthday the birthday to set
     */
    public void setBirthday(Calendar birthday) {
        this.birthday = birthday;
    }

    /**
     * @return the gender
     */
    public Gender getGender() {
        return gender;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @return the termsOfService
     */
    public TOS getTermsOfService() {
        return termsOfService;
    }

    /**
     * @param termsOfService the termsOfService to set
     */
    public void setTermsOfService(TOS termsOfService) {
        this.termsOfService = termsOfService;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the zipCode
     */
    public Integer getZipCode() {
        return zipCode;
    }

    /**
     * @param zipCode the zipCode to set
     */
    public void setZipCode(Integer zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * @return the cellPhone
     */
    public Integer getCellPhone() {
        return cellPhone;
    }

    /**
     * @param cellPhone the cellPhone to set
     */
    public void setCellPhone(Integer cellPhone) {
        this.cellPhone = cellPhone;
    }

    public void setCoBrand(String cobrand) {
        this.cobrand = cobrand;
    }

    public String getCoBrand() {
        return cobrand;
    }
}
