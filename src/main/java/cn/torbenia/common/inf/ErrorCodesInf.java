/*
 * Declares an error code as an integer with a description and a text form.
 */
package cn.torbenia.common.inf;

public interface ErrorCodesInf {
	public String toString();
	
	public int getCode();
	
	public String getDescribe();
}
