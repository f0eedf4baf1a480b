/*
 * Bean holding one type string, filled and read through its getter and setter.
 */
package cn.com.dravavia.gnblelib.basic.blelan.model;

/**
 * 物模型属性的数据类型，如 "bool"、"int"
 */
public class DataType {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
