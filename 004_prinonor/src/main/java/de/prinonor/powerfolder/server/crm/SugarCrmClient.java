/*
 * Talks to a CRM REST service by posting JSON text as multipart form fields to a fixed path under
 * a base URL. login stores a session id, and the account, opportunity, lead and relationship calls
 * all embed that id in their requests, so login has to come first. The store methods turn record
 * getters into a name/value list, skipping blank values. They read the new entry id out of the raw
 * response text and write it back onto the record so later link calls can use it. Static helpers
 * guess a country or a website from a phone number or an email address.
 */
package de.prinonor.powerfolder.server.crm;

import static de.prinonor.powerfolder.util.StringUtils.isBlank;
import static de.prinonor.powerfolder.util.StringUtils.isNotBlank;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SugarCrmClient extends Loggable {

    private String baseUrl;
    /**
     * Set only by a successful login and reset to null when a login fails. String concatenation
     * sends a null value as the literal text null.
     */
    private String sessionId;
    private String username;
    private String password;

    public SugarCrmClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Logs in only when the URL, username and password are all non-blank. In any other case the
     * client comes back without a session.
     */
    public static SugarCrmClient fromConfig(Controller controller) throws IOException {
        String url = ConfigurationServerEntry.SUGAR_URL.getValue(controller);
        String username = ConfigurationServerEntry.SUGAR_USERNAME.getValue(controller);
        String password = ConfigurationServerEntry.SUGAR_PASSWORD.getValue(controller);
        SugarCrmClient sc = new SugarCrmClient(url);
        if (sc.hasUrl() && isNotBlank(username) && isNotBlank(password)) {
            sc.login(username, password);
        }
        return sc;
    }
    
    public static boolean isConfigured(Controller controller) {
        return isNotBlank(ConfigurationServerEntry.SUGAR_URL.getValue(controller));
    }

    public boolean hasUrl() {
        return isNotBlank(baseUrl);
    }
    
    public boolean login(String user, String pass) throws IOException {
        this.username = user;
        this.password = pass;

        try {
            // The password is sent as the lowercase hex of its MD5 digest over the UTF-8 bytes.
            // BigInteger with signum 1 treats the digest as a non-negative number.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytesOfMessage = pass.getBytes(Convert.UTF8);
            byte[] digest = md.digest(bytesOfMessage);
            BigInteger bigInt = new BigInteger(1, digest);
            String hashtext = bigInt.toString(16);

            String params = "{\"user_auth\":{\"user_name\":\"" + user
                + "\",\"password\":\"" + hashtext + "\",\"version\":\"1\"}, \"application_name\":\"RestClient\"}";
            if (isFine()) {
                logFine("Logging into " + baseUrl + ", user: " + user);
            }
            String result = postRequest("login", params);

            // Scrapes the session id from the response text without a JSON parser. For a response
            // starting {"id":"abc123", the id starts 7 characters after the match, at index 7. The
            // closing quote is found at index 13, which gives abc123. The search for that quote
            // begins two characters into the id.
            int lastIndex = result.indexOf("{\"id\":\"");
            if (lastIndex >= 0) {
                int till = result.indexOf("\"", lastIndex + 9);
                if (till > 0) {
                    sessionId = result.substring(lastIndex + 7, till);
                    if (isFine()) {
                        logFine("Login successful " + baseUrl + ", user: "
                            + user);
                    }
                    return true;
                }
            }

            // Failed login.
            logWarning("Login into " + baseUrl + ", user: " + user
                + " FAILED. Response: " + result);
            // No match means a failed login. The old session is dropped so later calls do not
            // reuse it.
            sessionId = null;
            return false;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs a manual walk-through against a fixed base URL: it logs in, stores an account, an
     * opportunity and a lead, then updates the lead and links it to the other two records.
     */
    public static void runDemo(String... args) throws IOException {
        // Exits the process with status 0 unless exactly two arguments are given.
        if (args.length != 2) {
            System.out.println("Please specify username and password as parameter.");
            System.out.println("Usage: SugarCRM <username> <password>");
            System.exit(0);
        }
        String user = args[0];
        String pass = args[1];

        SugarCrmClient scc = new SugarCrmClient("https://www.vendor.example/crm");
        scc.login(user, pass);

        AccountRecord account = new AccountRecord();
        account.setId("a6178e33-efd2-03d9-6c3d-54200fb7daf5");
        account.setName("Test");
        account.setDescription("Test Account für Cloud Sugar API integration. Nicht löschen");
        account.setStreet("Straße 1");
        account.setZip("12345");
        account.setCity("Stadt");
        account.setState("BY");
        account.setCountry("Germany");
        account.setType("Customer");
        account.setCampaignId("f366765f-78b8-bef6-7227-54276c8a8d97");
        account.setEmail("testmail@vendor.example");
        account.setPhoneOffice("+4922133-FAX");
        account.setPhoneMobile("+491234567890");
        account.setWebsite("test.de");

        // Each store call writes the returned id back onto its record, and the link calls at the
        // end depend on those ids.
        scc.storeAccount(account);

        InvoiceDetails invoice = new InvoiceDetails();
        invoice.setName2("Test Opportunity");
        invoice.setStreet("This is a description");
        invoice.setDate(new Date());
        invoice.setCity("Closed Won");
        invoice.setZip("1337");
        invoice.setCountry("Existing Business");
        invoice.setPaymentMethod("a6178e33-efd2-03d9-6c3d-54200fb7daf5");
        invoice.setNumber("Registration_in_Client");
        invoice.setStatus(107);
        invoice.setPaymentInfo("Delete this test");
        invoice.setCurrency("f366765f-78b8-bef6-7227-54276c8a8d97");

        scc.storeOpportunity(invoice);

        SugarLead lead = new SugarLead();
        // The long literals keep the product, 33,696,000,000 ms or 390 days, from overflowing int.
        lead.setLastLogin(new Date(System.currentTimeMillis() + 1000L * 60L * 60L * 24L * 390L));
        lead.setStatus("Assigned");
        lead.setDescription("Testlead. Kann gelöscht werden");
        lead.setCampaignId("Test");
        lead.setLeadSource("Our website");
        lead.setAssignedUserId("f366765f-78b8-bef6-7227-54276c8a8d97");
        lead.setReferredBy("sales@partner");
        lead.setEmail("test@vendor.example");
        lead.setFirstName("Heinz");
        lead.setLastName("Stockhausen");
        lead.setTitle("Musiker");
        lead.setAccountName("Sirius A");
        lead.setDepartment("Sirius");
        lead.setPhoneWork("+49331222");
        lead.setPhoneFax("+497448-FAX");
        lead.setPhoneMobile("+4916012345678");
        lead.setWebsite("en.wikipedia.org/wiki/Karlheinz_Stockhausen");
        lead.setPrimaryStreet("Karlheinz-Stockhausen-Platz 1");
        lead.setPostalCode("51515");
        lead.setPrimaryCity("Kürten");
        lead.setPrimaryState("NRW");
        lead.setCountry("Germany");
        lead.setLeadSourceDescription("Erster lead mit der automatischen Anbindung");
        lead.setOpportunityAmount("10 User");

        scc.storeLead(lead);

        // Only update
        SugarLead additionalLead = new SugarLead();
        additionalLead.setId(lead.getId());
        // Only the id, email and date fields are non-blank here, so just those are sent.
        additionalLead.setDateModified(new Date());
        scc.storeLead(additionalLead);

        scc.linkLeadToOpportunity(lead, invoice);
        scc.linkLeadToAccount(lead, account);
    }

    public boolean linkLeadToAccount(SugarLead lead, AccountRecord account)
        throws IOException
    {
        // The account id has to be filled in, normally by storeAccount, before linking.
        return addRelationship("Accounts", account.getId(),
            "leads", lead.getId());
    }

    public boolean linkLeadToOpportunity(SugarLead lead, InvoiceDetails invoice)
        throws IOException
    {
        // The opportunity id is read from name1, which storeOpportunity fills with the returned
        // entry id.
        return addRelationship("Opportunities", invoice.getName1(),
            "leads", lead.getId());
    }

    public String storeAccount(AccountRecord account)
        throws IOException
    {
        try {
            // The request body is assembled as raw JSON text. Only the name_value_list part is
            // built with JSONArray.
            String params = "{\"session\":\"" + sessionId + "\"";
            params += ",\"module_name\":\"Accounts\"";

            // addField drops blank values, so a blank getter leaves that field out of the request
            // instead of clearing it.
            JSONArray jsonArray = addField(new JSONArray(), "id", account.getId());
            jsonArray = addField(jsonArray, "name", account.getName());
            jsonArray = addField(jsonArray, "description", account.getDescription());
            jsonArray = addField(jsonArray, "email1", account.getEmail());
            jsonArray = addField(jsonArray, "account_type", account.getAccountType());
            jsonArray = addField(jsonArray, "phone_office", account.getPhoneOffice());
            jsonArray = addField(jsonArray, "phone_fax", account.getPhoneFax());
            jsonArray = addField(jsonArray, "website", account.getWebsite());
            jsonArray = addField(jsonArray, "campaign_id", account.getCampaignId());
            jsonArray = addField(jsonArray, "billing_address_street", account.getBillingStreet());
            jsonArray = addField(jsonArray, "billing_address_postalcode", account.getPostalCode());
            jsonArray = addField(jsonArray, "billing_address_city", account.getCity());
            jsonArray = addField(jsonArray, "billing_address_state", account.getState());
            jsonArray = addField(jsonArray, "billing_address_country", account.getCountry());
            params += ",\"name_value_list\":" + jsonArray.toString();
            params += "}";

            String result = postRequest("set_entry", params);
            // Returns null when no id could be found, and the record's id is then left as it was.
            String id = extractEntryId(result);
            if (isNotBlank(id)) {
                account.setId(id);
                logInfo("Updated account in CRM: " + account.getName() + ": " + jsonArray.toString());
            } else {
                logWarning("Unable to store account: " + result);
            }
            return id;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    
    public String storeOpportunity(InvoiceDetails invoice)
        throws IOException
    {
        try {
            String params = "{\"session\":\"" + sessionId + "\"";
            params += ",\"module_name\":\"Opportunities\"";

            // InvoiceDetails getters are mapped onto opportunity fields as follows. name1 is the
            // id, name2 the name, street the description, paymentInfo the account id,
            // paymentMethod the account name, and zip the amount. country is the type, city the
            // sales stage, number the lead source, and currency the campaign id.
            JSONArray jsonArray = addField(new JSONArray(), "id", invoice.getName1());
            jsonArray = addField(jsonArray, "name", invoice.getName2());
            jsonArray = addField(jsonArray, "description", invoice.getStreet());
            jsonArray = addField(jsonArray, "account_id", invoice.getPaymentInfo()); 
            jsonArray = addField(jsonArray, "account_name", invoice.getPaymentMethod());
            jsonArray = addField(jsonArray, "amount", invoice.getZip());
            jsonArray = addField(jsonArray, "opportunity_type", invoice.getCountry());
            jsonArray = addField(jsonArray, "next_step", invoice.getNextStep());
            // A negative status leaves probability out. For example, 107 is sent as the text
            // "107".
            if (invoice.getStatus() >= 0) {
                jsonArray = addField(jsonArray, "probability", String.valueOf(invoice.getStatus())); // Integer!
            }
            jsonArray = addField(jsonArray, "sales_stage", invoice.getCity());
            jsonArray = addField(jsonArray, "lead_source", invoice.getNumber());
            jsonArray = addField(jsonArray, "campaign_id", invoice.getCurrency());
            jsonArray = addField(jsonArray, "avangate_order_reference_c", invoice.getAvangateOrderReference());
            if (invoice.getDate() != null) {
                // A new formatter is created for each call. A date is sent as, for example,
                // 2024-03-05.
                jsonArray = addField(jsonArray, "date_closed", new SimpleDateFormat(
                    DATE_FORMAT).format(invoice.getDate())); // Date <- YYYY-MM-DD
            }
            params += ",\"name_value_list\":" + jsonArray.toString();
            params += "}";
            String result = postRequest("set_entry", params);
            String id = extractEntryId(result);
            if (isNotBlank(id)) {
                // Set so we can reference for later API usage
                invoice.setName1(id);
                logInfo("Updated opportunity in CRM: " + invoice.getName2() + ": " + jsonArray.toString());
            } else {
                logWarning("Unable to store opportunity: " + result);
            }
            return id;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String storeLead(SugarLead lead)
        throws IOException
    {
        try {
            String params = "{\"session\":\"" + sessionId + "\"";
            params += ",\"module_name\":\"Leads\"";

            JSONArray jsonArray = addField(new JSONArray(), "email1", lead.getEmail());
            jsonArray = addField(jsonArray, "id", lead.getId());
            // A modification date comes with update_date_modified set to "0", and both are sent
            // only when the date is set.
            if (lead.getDateModified() != null) {
                jsonArray = addField(jsonArray, "date_modified", 
                    new SimpleDateFormat(DATE_FORMAT).format(lead.getDateModified()));
                jsonArray = addField(jsonArray, "update_date_modified", "0");
            }
            jsonArray = addField(jsonArray, "first_name", lead.getFirstName());
            jsonArray = addField(jsonArray, "last_name", lead.getLastName());
            jsonArray = addField(jsonArray, "title", lead.getTitle());
            jsonArray = addField(jsonArray, "department", lead.getDepartment());
            jsonArray = addField(jsonArray, "account_name", lead.getAccountName());

            jsonArray = addField(jsonArray, "phone_work", lead.getPhoneWork());
            jsonArray = addField(jsonArray, "phone_mobile", lead.getPhoneMobile());
            jsonArray = addField(jsonArray, "phone_fax", lead.getPhoneFax());
            jsonArray = addField(jsonArray, "website", lead.getWebsite());

            jsonArray = addField(jsonArray, "primary_address_street", lead.getPrimaryStreet());
            jsonArray = addField(jsonArray, "primary_address_city", lead.getPrimaryCity());
            jsonArray = addField(jsonArray, "primary_address_state", lead.getPrimaryState());
            jsonArray = addField(jsonArray, "primary_address_postalcode", lead.getPostalCode());
            jsonArray = addField(jsonArray, "primary_address_country", lead.getCountry());

            jsonArray = addField(jsonArray, "description", lead.getDescription());
            jsonArray = addField(jsonArray, "opportunity_amount", lead.getOpportunityAmount());

            jsonArray = addField(jsonArray, "lead_source", lead.getLeadSource());
            jsonArray = addField(jsonArray,
                "lead_source_description", lead.getLeadSourceDescription());
            jsonArray = addField(jsonArray, "refered_by", lead.getReferredBy());

            jsonArray = addField(jsonArray, "campaign_id", lead.getCampaignId());

            jsonArray = addField(jsonArray, "status", lead.getStatus());
            jsonArray = addField(jsonArray,
                "status_description", lead.getStatusDescription());

            // Custom field
            if (lead.getLastLogin() != null) {
                // Formatted with the same yyyy-MM-dd pattern as the other date fields.
                jsonArray = addField(jsonArray, "lastlogin_c",
                    new SimpleDateFormat(DATE_FORMAT).format(lead.getLastLogin()));
            }

            params += ",\"name_value_list\":" + jsonArray.toString();
            params += "}";

            String result = postRequest("set_entry", params);
            String id = extractEntryId(result);
            if (isNotBlank(id)) {
                // Set so we can reference for later API usage
                lead.setId(id);
                // With an email the store is logged at info level, without one only at fine level.
                if (isNotBlank(lead.getEmail())) {
                    logInfo("Updated lead in CRM: " + lead.getEmail() + ": " + jsonArray.toString()); 
                } else {
                    logFine("Updated lead in CRM: " + jsonArray.toString());  
                }
            } else {
                logWarning("Unable to store lead: " + result);
            }
            return id;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * @return the country as full name
     */
    public static String guessCountryFromPhone(String phone) {
        // Every "+" becomes "00", so "+41 44" becomes "0041 44" and matches Switzerland. A null
        // phone throws NullPointerException.
        phone = phone.replace("+", "00");
        // A single leading 0 is taken as a national number and mapped to Germany, as is the 0049
        // prefix. The earlier branches win, so the checks run in order.
        if (!phone.startsWith("00") && phone.startsWith("0")
            || phone.startsWith("0049"))
        {
            return "Germany";
        } else if (phone.startsWith("001")) {
            return "United States";
        } else if (phone.startsWith("0041")) {
            return "Switzerland";
        } else if (phone.startsWith("0031")) {
            return "Netherlands";
        } else if (phone.startsWith("0033")) {
            return "France";
        } else if (phone.startsWith("0034")) {
            return "Spain";
        } else if (phone.startsWith("00353")) {
            return "Ireland";
        } else if (phone.startsWith("0039")) {
            return "Italy";
        } else if (phone.startsWith("0043")) {
            return "Austria";
        } else if (phone.startsWith("0044")) {
            return "United Kingdom";
        } else if (phone.startsWith("0047")) {
            return "Norway";
        } else if (phone.startsWith("0064")) {
            return "New Zealand";
        } else if (phone.startsWith("0091")) {
            return "India";
        }

        // Unknown prefixes, and numbers without a leading 0 or "+", give null.
        return null;
    }

    public static String guessCountryFromEmail(String email) {
        if (email == null) {
            return null;
        }
        try {
            int lastIndexOf = email.lastIndexOf(".");
            if (lastIndexOf > 0) {
                String hopeItsCountryCode = email.substring(lastIndexOf + 1)
                    .trim().toUpperCase();
                if (hopeItsCountryCode.length() == 2) {
                    return hopeItsCountryCode;
                }
            }
        } catch (Exception e) {
            Logger.getLogger(SugarCrmClient.class.getName()).log(Level.SEVERE,
                "Unable to parse/guess country from email: " + email + ". " + e, e);
            return null;
        }
        return null;
    }
    
    public static String guessWebsiteFromEmail(String email) {
        if (email == null) {
            return null;
        }
        
        try {
            if (!MailSender.isValidEmail(email) || email.toLowerCase().contains("switchdata")) {
                return null;
            }
            return "www." + email.substring(email.indexOf("@") + 1).trim().toLowerCase();
        } catch (Exception e) {
            Logger.getLogger(SugarCrmClient.class.getName()).log(Level.SEVERE,
                "Unable to parse/guess website from email: " + email + ". " + e, e);
            return null;
        }
    }

    // Internal helpers ********************************************************

    private String extractEntryId(String result) {
        // Takes the first key ending in id whose value is a string, wherever it appears in the
        // response. The value starts 5 characters after the match, and the search for the closing
        // quote starts 7 characters after it.
        int startIndex = result.indexOf("id\":\"");
        if (startIndex >= 0) {
            int endIndex = result.indexOf("\"", startIndex + 7);
            if (endIndex > 0) {
                return result.substring(startIndex + 5, endIndex);
            }
        }
        return null;
    }

    /**
     * Blank or null values leave the array unchanged. Other values are trimmed and run through
     * VelocityTools.escapeXSite before being added as a name/value object.
     */
    private JSONArray addField(JSONArray jsonArray, String name, String value)
        throws JSONException
    {
        if (isBlank(value)) {
            return jsonArray;
        }
        // JSONArray.put returns the same array, so callers can reassign the result on every call.
        return jsonArray.put(new JSONObject().put("name", name).put("value",
            VelocityTools.escapeXSite(value.trim())));
    }
    
    private boolean addRelationship(String moduleName, String moduleId, 
        String linkFieldName, String... relatedIds) throws IOException
    {
        try {
            String params = "{\"session\":\"" + sessionId + "\"";
            params += ",\"module_name\":\"" + moduleName + "\"";
            params += ",\"module_id\":\"" + moduleId + "\"";
            params += ",\"link_field_name\":\"" + linkFieldName + "\"";
            JSONArray jsonArrayIds = new JSONArray();
            // A call with no related ids sends an empty array.
            for (String relatedId : relatedIds) {
                jsonArrayIds.put(relatedId);
            }
            params += ",\"related_ids\":" + jsonArrayIds.toString();

            JSONArray jsonArrayData = new JSONArray();
            jsonArrayData = addField(jsonArrayData, "lead_role", "Other");

            params += "}"; // Close bracket.

            String result = postRequest("set_relationship", params);
            // Success means a "1" appears before the first "failed" in the response text.
            // {"created":1,"failed":0} passes. A response with no "failed" at all gives -1 on the
            // right and counts as a failure.
            boolean success = result != null 
                && result.indexOf("1") < result.indexOf("failed");
            if (success) {
                logInfo("Added to " + moduleName + " " + moduleId + ": " + linkFieldName);
            } else {
                logWarning("Failed to add to " + moduleName + " " + moduleId + ": " + linkFieldName
                    + ": " + result);
            }
            return success;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    
    private String postRequest(String method, String params) throws IOException {
        // Sends the method name and the rest_data JSON as UTF-8 multipart text fields, declaring
        // JSON for both input and response.
        MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
        mpEntity.setCharset(Convert.UTF8);
        mpEntity.addTextBody("method", method);
        mpEntity.addTextBody("input_type", "JSON");
        mpEntity.addTextBody("response_type", "JSON");
        mpEntity.addTextBody("rest_data", params, ContentType.create("text/plain", Convert.UTF8));

        String url = baseUrl + "/service/v4_1/rest.php?";
        HttpPost post = new HttpPost(url);
        post.setEntity(mpEntity.build());
        // A new HttpClient is built for every request.
        HttpClient client = HttpClientBuilder.create().build();
        HttpResponse response;
        try {
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            throw new IOException(e);
        }

        // The whole response body is returned as UTF-8 text whatever the HTTP status, and callers
        // decide success by scanning that text. ClientProtocolException is rethrown wrapped in
        // IOException.
        byte[] byteArray = StreamUtils.readIntoByteArray(response.getEntity()
            .getContent());
        return new String(byteArray, Convert.UTF8);
    }

  public static final String DEFAULT_ACCOUNT_ID = "dadc0ee1-36d6-1c71-5b97-54277f759f5b";
  private static final String DEFAULT_USER_ID = "f366765f-78b8-bef6-7227-54276c8a8d97";
  public static final String DEFAULT_TEAM_ID = "98515b2f-4aa7-75a6-1042-542c80d386bc";
  /**
   * Pattern used for every date field sent by the store methods.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  public static final String TEAM_SUPPORT = "Support";
  public static final String MODULE_CONTACT = "Contact";
  public static final String TEAM_SALES = "Sales";
  public static final String LEAD_SOURCE_INBOUND_CALL = "Inbound_Call";
}
