/*
 * Plain holder for the identity data the server sends back; Session.identity fills its public
 * fields by matching JSON keys to these exact names, and only originalBytes, the one byte array,
 * is Base64-decoded.
 */
package cn.com.ralvivan.model;

/** 服务器解出的身份证信息。 */
public class IdentityCard {
	public String name;
	public String sex;
	public String ehtnic;
	public String birthday;
	public String address;
	public String number;
	public String signedBy;
	public String startDate;
	public String endDate;
	public byte[] originalBytes;
	public String originalString;
	public String checkcode;
	public String picwlt;
	public String Uuid;
	public String TimeTag;
	public String SignStr;
	public String DN;
	public String SAMID;
}
