/*
 * Result of one read; Session.toJson writes every field that is not null under its exact name, and
 * Base64-encodes the two byte arrays, originalBytes and avatar.
 */
package cn.com.ralvivan.model;

/** 读卡结果：格式化后的身份证信息与头像。 */
public class IdentityCardZ {
	public String name;
	public String sex;
	public String ethnicity;
	public String birth;
	public String address;
	public String cardNo;
	public String authority;
	public String period;
	public byte[] originalBytes;
	public String originalString;
	public String checkcode;
	public String picwlt;
	public String Uuid;
	public String TimeTag;
	public String SignStr;
	public String dn;
	public String SAMID;
	public byte[] avatar;
}
