package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.Merchant;

import java.util.ArrayList;

/**
 * Search Merchant result class.
 * ids - the list of found ids.
 * merchants - the list of found merchants.
 */
public class MerchantSearchResult {

    private ArrayList<String> ids;
	
	private ArrayList<Merchant> merchants;

    /**
     * Each constructor fills only its own field. getFirstId works only on instances built from an
     * id, and getMerchants returns null on those.
     */
    public MerchantSearchResult(String firstId){
        this.ids = new ArrayList<String>();
        this.ids.add(firstId);
    }
	
	public MerchantSearchResult(ArrayList<Merchant> merchants){
		this.merchants = merchants;
	}

    /**
     * @return - the first id in the list.
     */
    public String getFirstId(){
        String r = null;
		if (!this.ids.isEmpty()){
            r = this.ids.get(0);
		}
        return r;
    }
	
	public ArrayList<Merchant> getMerchants(){
		return merchants;
	}
}
