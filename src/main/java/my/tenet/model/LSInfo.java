/*
 * Plain data holder that Gson fills from a JSON object, with one String field per key. Snake_case
 * keys such as cost_service, good_day and last_updated map to camelCase fields through
 * SerializedName. Every value, including the allow_ flags and the day fields, is kept as raw text
 * with no parsing or validation, so callers convert it as they need. @Expose marks each field for
 * inclusion when the Gson instance excludes fields without that annotation. The accessors read and
 * write the fields directly.
 */
package my.tenet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LSInfo {
	@SerializedName("ls")
	@Expose
	private String ls;
	@SerializedName("rest")
	@Expose
	private String rest;
	@SerializedName("payment")
	@Expose
	private String payment;
	/**
	 * The key differs from the field name, so renaming the field is harmless, but changing the
	 * SerializedName string breaks the mapping.
	 */
	@SerializedName("cost_service")
	@Expose
	private String costService;
	@SerializedName("saldo")
	@Expose
	private String saldo;
	@SerializedName("person")
	@Expose
	private String person;
	@SerializedName("email")
	@Expose
	private String email;
	@SerializedName("tel")
	@Expose
	private String tel;
	@SerializedName("address")
	@Expose
	private String address;
	@SerializedName("iforg")
	@Expose
	private String iforg;
	@SerializedName("good_day")
	@Expose
	private String goodDay;
	@SerializedName("first_day")
	@Expose
	private String firstDay;
	@SerializedName("cur_day")
	@Expose
	private String curDay;
	/**
	 * Kept as a String rather than a boolean, so whatever the JSON holds is stored as text; Gson
	 * turns a JSON literal such as true into the string "true".
	 */
	@SerializedName("allow_payments")
	@Expose
	private String allowPayments;
	@SerializedName("allow_good_day")
	@Expose
	private String allowGoodDay;

	/**
	 * Like every field here, this stays null when its key is missing from the JSON.
	 */
	@SerializedName("last_updated")
	@Expose
	private String lastUpdated;

	public String getLs() {
		return ls;
	}

	public void setLs(String ls) {
		this.ls = ls;
	}

	public String getRest() {
		return rest;
	}

	public void setRest(String rest) {
		this.rest = rest;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getCostService() {
		return costService;
	}

	public void setCostService(String costService) {
		this.costService = costService;
	}

	public String getSaldo() {
		return saldo;
	}

	public void setSaldo(String saldo) {
		this.saldo = saldo;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIforg() {
		return iforg;
	}

	public void setIforg(String iforg) {
		this.iforg = iforg;
	}

	public String getGoodDay() {
		return goodDay;
	}

	public void setGoodDay(String goodDay) {
		this.goodDay = goodDay;
	}

	public String getFirstDay() {
		return firstDay;
	}

	public void setFirstDay(String firstDay) {
		this.firstDay = firstDay;
	}

	public String getCurDay() {
		return curDay;
	}

	public void setCurDay(String curDay) {
		this.curDay = curDay;
	}

	public String getAllowPayments() {
		return allowPayments;
	}

	public void setAllowPayments(String allowPayments) {
		this.allowPayments = allowPayments;
	}

	public String getAllowGoodDay() {
		return allowGoodDay;
	}

	public void setAllowGoodDay(String allowGoodDay) {
		this.allowGoodDay = allowGoodDay;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
