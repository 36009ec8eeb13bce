/*
 * User profile holding names, the maxEmail, maxPhone and maxAddr values, lookup lists of types,
 * countries and states, and the user's phones, emails and addresses. Each getter resolves an
 * entry's numeric code against the matching lookup list.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable{

    private static final long serialVersionUID = 0L;

    public String fname;
    public String lname;

    public int maxEmail;
    public int maxPhone;
    public int maxAddr;

    public ArrayList<PhoneType> phoneTypes;
    public ArrayList<Type> emTypes;
    public ArrayList<Type> addrTypes;
    public ArrayList<Type> countries;
    public ArrayList<State> states;

    public ArrayList<Phone> phones;
    public ArrayList<Email> emails;
    public ArrayList<Address> addr;
    /**
     * Scans in order and returns the first type whose id equals addr.type, or null when none
     * matches; addrTypes must be non-null.
     */
    public Type getAddressType(Address addr) {
        for (Type type : this.addrTypes) {
            if (type.id == addr.type) {
                return type;
            }
        }
        return null;
    }

    /**
     * Same scan over states, matched on addr.state; returns null when there is no match.
     */
    public State getAddressState(Address addr) {
        for (State state : this.states) {
            if (state.id == addr.state) {
                return state;
            }
        }
        return null;
    }

    /**
     * Matches email.type against emTypes and returns null when nothing matches.
     */
    public Type getEmailType(Email email) {
        for (Type type : this.emTypes) {
            if (type.id == email.type) {
                return type;
            }
        }
        return null;

    }

    public PhoneType getPhoneType(Phone phone) {
        for (PhoneType type : this.phoneTypes) {
            if (type.id == phone.type) {
                return type;
            }
        }
        return null;
    }

    /**
     * Countries are plain Type entries matched on addr.cntry.
     */
    public Type getCountry(Address addr) {
        for(Type t:this.countries) {
            if (t.id == addr.cntry ) {
                return t;
            }
        }
        return null;
    }
}
