/*
 * Holds one typed command parameter: an alias, a ValueType tag, a target length and an untyped
 * value. selfCheck tests whether the value fits its tag. getData converts the value to bytes
 * according to that tag: ASCII text, decoded hex, zero-padded digits, a raw byte array, or the tag
 * letter itself. The hide flag keeps the value out of toString.
 */
package cn.torbenia.common;

import cn.torbenia.kits.Forms;

public class HsmCommonCmdParam {

    private String alias;
    private ValueType type;
    private int length;
    private Object value;
    private boolean hide;

    public HsmCommonCmdParam(){}

    public HsmCommonCmdParam(String alias, ValueType type, int length, Object value, boolean hide) {
        this.alias = alias;
        this.type = type;
        this.length = length;
        this.value = value;
        this.hide = hide;
    }

    @Override
    public String toString() {
        // When hide is set, the value and the hide flag are left out of the string.
        return "HsmCommonCmdParam{" +
                "alias='" + alias + '\'' +
                ", type=" + type +
                ", length=" + length +
                (hide?"'}'":
                ", value=" + value +
                ", hide=" + hide +
                '}');
    }

    /**
     *一定要实现自检
     *  主要针对数据类型做自检。
     *  【A 表示 ASCII字符， H 表示Hex，N: 表示数值字符，B:表示原始字节，K:表示密钥索引】
     * @return
     */
    public boolean selfCheck(){
        // Every branch except B goes through String.valueOf, so a null value is tested as the text
        // "null". A null type makes the switch throw a NullPointerException.
        boolean result = true;
        switch (type){
            case VALUE_TYPE_A:
                String tmpData = String.valueOf(value);
                char[] ts = new char[tmpData.length()];
                for (int i = 0; i<tmpData.length();i++){
                    char c = tmpData.charAt(i);
                    // Any character above 127 fails the check. An empty string passes because the
                    // loop never runs.
                    if(c > 127){
                        result = false;
                        break;
                    }
                }
                break;
            case VALUE_TYPE_H:
                // Requires at least one hex digit, so an empty value fails. An odd length such as
                // "ABC" still passes this check.
                String regex = "^[A-Fa-f0-9]+$";
                result = String.valueOf(value).matches(regex);
                break;
            case VALUE_TYPE_N:
                // Java's \d matches only ASCII 0-9 by default, so signs, spaces and decimal points
                // fail.
                String numReg = "^\\d+$";
                result = String.valueOf(value).matches(numReg);
                break;
            case VALUE_TYPE_B:
                // A null value or a String of hex fails here. Only an actual byte[] object passes.
                result = value instanceof byte[];
                break;
            case VALUE_TYPE_K:
                // The value must be the exact text "K". Lowercase "k" fails.
                result = "K".equals(String.valueOf(value));
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * 获取原始字节数据
     * @return
     */
    public byte[] getData(){
        // Returns null when a B parameter does not hold a byte[]. Callers must handle that case.
        byte[] data = null;
        String tmpData;
        switch (type){
            case VALUE_TYPE_A:
                tmpData = String.valueOf(value);
                // Encodes with the platform default charset.
                data = tmpData.getBytes();
                break;
            case VALUE_TYPE_H:
                data = Forms.hexStringToByte(String.valueOf(value));
                break;
            case VALUE_TYPE_N:
                tmpData = String.valueOf(value);
                // Pads only when the value is shorter than length, and longer values are not
                // trimmed. For example, "42" with length 5 gives the format "%05d" and the result
                // "00042". Integer.valueOf throws NumberFormatException on non-digits or on
                // anything above the int range.
                if(tmpData.length()  < length){
                    tmpData = String.format("%0"+length+"d",Integer.valueOf(tmpData));
                }
                data = tmpData.getBytes();
                break;
            case VALUE_TYPE_B:
                if(value instanceof byte[]){
                    // Returns the caller's own array reference, so later changes to it show
                    // through.
                    data = (byte[]) value;
                }
                break;
            case VALUE_TYPE_K:
                // The result is the tag letter "K", whatever the value holds.
                data = type.name.getBytes();
                break;
            default:
                break;
        }

        return data;
    }

    /**
     * Each tag carries a one-letter name and an int code from 0 to 4.
     */
    public static enum ValueType{
        VALUE_TYPE_A("A",0), //  表示 ASCII字符
        VALUE_TYPE_H("H",1), //  表示Hex
        VALUE_TYPE_N("N",2), //  表示数值字符
        VALUE_TYPE_B("B",3), //  表示原始字节
        VALUE_TYPE_K("K",4); //  表示密钥索引

        private String name;
        private int value;

        ValueType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue(){
            return value;
        }

        public String getName(){
            return name;
        }

        public static boolean hasValue(int value){
            for (ValueType v : ValueType.values()){
                if(v.value == value){
                    return true;
                }
            }
            return false;
        }

        /**
         * An unmatched code, such as 7, gives null. Callers can test first with hasValue.
         */
        public static ValueType getObject(int value){
            for (ValueType v : ValueType.values()){
                if(v.value == value){
                    return v;
                }
            }
            return null;
        }
        public static ValueType getObject(String name){
            // Upper-casing lets "h" resolve to VALUE_TYPE_H. A null name throws a
            // NullPointerException.
            name = name.toUpperCase();
            for (ValueType v : ValueType.values()){
                if(v.name.equals(name)){
                    return v;
                }
            }
            return null;
        }
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isHide(){
        return this.hide;
    }

    public void setHide(boolean hide){
        this.hide = hide;
    }
}
