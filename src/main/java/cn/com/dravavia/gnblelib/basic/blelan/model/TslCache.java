/*
 * Describes one model property: access mode, identifier, hex model code, data type and an optional
 * child type. getCmd and getEType turn the mode and type into the bit strings used for the command
 * and data-type fields of a frame. getDType maps a six-bit type code back to a type name.
 */
package cn.com.dravavia.gnblelib.basic.blelan.model;

/**
 * 物模型属性描述
 */
public class TslCache {
    private String accessMode;
    private String identifier;
    private String modelCode;
    private DataType mDataType;
    private String mEChildType;

    public String getCmd() {
        // The mode match ignores case, and any unlisted mode returns "11", the same as "rw".
        switch (accessMode.toLowerCase()) {
            case "rw":
                return "11";
            case "r":
                return "10";
            case "w":
                return "01";
            case "ret":
                return "00";
            default:
                return "11";
        }
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }


    public String getDataType() {
        // Returns the type lower-cased, e.g. "Bool" becomes "bool"; setDataType must have been
        // called first.
        return mDataType.getType().toLowerCase();
    }

    public String getmEChildType() {
        return mEChildType;
    }

    /**
     * Returns this so the call can be chained onto a newly built descriptor.
     */
    public TslCache setmEChildType(String mEChildType) {
        this.mEChildType = mEChildType;
        return this;
    }

    public static String getEType(String types) {
        // "byte" and "hex" share one code, so getDType turns either one back into "byte". Names
        // not listed, including "int", fall to "000001".
        switch (types.toLowerCase()){
            case "byte":
            case "hex":
                return "001010";
            case "struct":
                return "001000";
            case "array":
                return "001001";
            case "text":
                return "000110";
            case "bool":
                return "000101";
            case "enum":
                return "000100";
            case "double":
                return "000011";
            case "float":
                return "000010";
            case "date":
                return "000111";
            default:
                return "000001";
        }
    }

    public static String getDType(String eType){
        // Matches exact six-character codes with no case change and returns null for any code not
        // listed; "000001" is the only code that yields "int".
        switch (eType){
            case "001010":return "byte";
            case "001001":return "array";
            case "001000":return "struct";
            case "000111":return "date";
            case "000110":return "text";
            case "000101":return "bool";
            case "000100":return "enum";
            case "000011":return "double";
            case "000010":return "float";
            case "000001":return "int";
            default:return null;
        }
    }

    public void setDataType(DataType dataType) {
        mDataType = dataType;
    }

}
