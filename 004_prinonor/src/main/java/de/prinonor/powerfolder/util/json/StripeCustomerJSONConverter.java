/*
 * Flattens a Stripe customer into a JSONObject with its id, the account OID from metadata, contact
 * data, address fields with a lowercased country code, its currency and a VAT id. A null customer
 * gives an empty object. A JSONException is logged as a warning, and the partly filled object is
 * returned.
 */
package de.prinonor.powerfolder.util.json;

import com.stripe.model.Customer;
import com.stripe.model.TaxId;

import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.core.CountryCodes;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StripeCustomerJSONConverter extends PFComponent implements JSONConverter<Customer> {

    @Override
    public JSONObject convert(Customer customer) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (customer != null) {
                jsonObject.put("id", customer.getId());
                jsonObject.put("accountOID", customer.getMetadata().get("accountOID"));
                jsonObject.put("email", customer.getEmail());
                jsonObject.put("name", customer.getName());
                jsonObject.put("phone", customer.getPhone());
                if (customer.getAddress() != null) {
                    jsonObject.put("addressLine1", customer.getAddress().getLine1());
                    jsonObject.put("addressLine2", customer.getAddress().getLine2());
                    String country = customer.getAddress().getCountry();
                    jsonObject.put("addressCountry",
                            StringUtils.lowerCase(country));
                    jsonObject.put("addressPostalCode", customer.getAddress().getPostalCode());
                    jsonObject.put("addressCity", customer.getAddress().getCity());

                    // The phone is rewritten only when the phone, the country and the country's
                    // calling prefix are all non-blank and the trimmed phone does not already
                    // start with that prefix. The country is passed to CountryCodes in its
                    // original case, not in the lowercased form written above.
                    if (StringUtils.isNotBlank(customer.getPhone()) &&
                            StringUtils.isNotBlank(country) &&
                            StringUtils.isNotBlank(CountryCodes.getPhonePrefix(country)) &&
                            !customer.getPhone().trim().startsWith(CountryCodes.getPhonePrefix(country))) {

                        // Prefix the phone number with the country's calling code, dropping a leading 0.
                        String phone = CountryCodes.getPhonePrefix(country) + " ";
                        if (customer.getPhone().startsWith("0")) {
                            phone += customer.getPhone().substring(1);
                        } else {
                            phone += customer.getPhone();
                        }
                        // This replaces the phone written earlier. If the prefix were "+49", then
                        // "030123" would become "+49 30123", and "30123" would also become "+49
                        // 30123".
                        jsonObject.put("phone", phone);
                    }
                }
                jsonObject.put("currency", customer.getCurrency());
                // A VAT id is written only when exactly one tax id is attached; with none or with
                // several, the key is left out.
                if (Objects.nonNull(customer.getTaxIds()) && customer.getTaxIds().getData().size() == 1) {
                    TaxId taxId = customer.getTaxIds().getData().get(0);
                    jsonObject.put("vatId", taxId.getValue());
                }
            }
        } catch (JSONException e) {
            logWarning("Error While Building JSONObject for Customer" + customer, e);
        }
        return jsonObject;
    }
}
