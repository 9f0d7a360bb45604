/*
 * Type-safe enumeration of the TMAPI code types used in SOAP messages through Apache Axis. Every
 * constant registers itself by its string value in a shared static table when the class loads.
 * fromValue and readResolve look instances up in that table, so each value has a single instance
 * and identity comparison works. The Axis serializer, deserializer and type description map the
 * class to its XML type.
 */
package org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Data;

public class EnumTMAPICodeType implements java.io.Serializable {
    private String _value_;
    /**
     * Must be declared before the constants: static fields initialise in source order, and each
     * constructor writes to this map.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected EnumTMAPICodeType(String value) {
        _value_ = value;
        // Registering here is what makes fromValue find the four constants below.
        _table_.put(_value_,this);
    }

    public static final String _PAN = "PAN";
    public static final String _Serial = "Serial";
    public static final String _Code = "Code";
    public static final String _Url = "Url";
    public static final EnumTMAPICodeType PAN = new EnumTMAPICodeType(_PAN);
    public static final EnumTMAPICodeType Serial = new EnumTMAPICodeType(_Serial);
    public static final EnumTMAPICodeType Code = new EnumTMAPICodeType(_Code);
    public static final EnumTMAPICodeType Url = new EnumTMAPICodeType(_Url);
    public String getValue() { return _value_;}
    /**
     * A value with no registered constant, including null, finds nothing in the table and throws
     * IllegalArgumentException; "PAN" returns the PAN constant.
     */
    public static EnumTMAPICodeType fromValue(String value)
          throws IllegalArgumentException {
        EnumTMAPICodeType enumeration = (EnumTMAPICodeType)
            _table_.get(value);
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static EnumTMAPICodeType fromString(String value)
          throws IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity equality holds only because construction and deserialization both yield the
     * registered instances.
     */
    public boolean equals(Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}
    /**
     * Swaps a freshly deserialized copy for the registered constant with the same value, keeping
     * one instance per value.
     */
    public Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    /**
     * The mechanism type is ignored and Axis's enum serializer is returned for the given Java and
     * XML types.
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType,
           Class _javaType,
           javax.xml.namespace.QName _xmlType) {
        return
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
    }
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           String mechType,
           Class _javaType,
           javax.xml.namespace.QName _xmlType) {
        return
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
    }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(EnumTMAPICodeType.class);

    static {
        // Binds the class to its XML type name in the data contract namespace so Axis can match it
        // in messages.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://schemas.datacontract.org/2004/07/Exbos.Applications.TMCardPortal.Components.TMAPI.Data", "EnumTMAPICodeType"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
