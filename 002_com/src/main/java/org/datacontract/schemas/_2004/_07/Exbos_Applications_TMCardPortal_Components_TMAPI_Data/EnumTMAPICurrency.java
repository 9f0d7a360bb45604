/*
 * Type-safe enumeration of the TMAPI currencies used in SOAP messages through Apache Axis. Every
 * constant registers itself by its string value in a shared static table when the class loads.
 * fromValue and readResolve look instances up in that table, so each value has a single instance
 * and identity comparison works. The Axis serializer, deserializer and type description map the
 * class to its XML type.
 */
package org.datacontract.schemas._2004._07.Exbos_Applications_TMCardPortal_Components_TMAPI_Data;

public class EnumTMAPICurrency implements java.io.Serializable {
    private String _value_;
    /**
     * Must be declared before the constants: static fields initialise in source order, and each
     * constructor writes to this map.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected EnumTMAPICurrency(String value) {
        _value_ = value;
        // Registering here is what makes fromValue find the four constants below.
        _table_.put(_value_,this);
    }

    public static final String _Unkown = "Unkown";
    public static final String _GBP = "GBP";
    public static final String _EUR = "EUR";
    public static final String _USD = "USD";
    public static final EnumTMAPICurrency Unkown = new EnumTMAPICurrency(_Unkown);
    public static final EnumTMAPICurrency GBP = new EnumTMAPICurrency(_GBP);
    public static final EnumTMAPICurrency EUR = new EnumTMAPICurrency(_EUR);
    public static final EnumTMAPICurrency USD = new EnumTMAPICurrency(_USD);
    public String getValue() { return _value_;}
    /**
     * A value with no registered constant, including null or a lower-case "eur", throws
     * IllegalArgumentException; "EUR" returns the EUR constant.
     */
    public static EnumTMAPICurrency fromValue(String value)
          throws IllegalArgumentException {
        EnumTMAPICurrency enumeration = (EnumTMAPICurrency)
            _table_.get(value);
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }
    public static EnumTMAPICurrency fromString(String value)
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
        new org.apache.axis.description.TypeDesc(EnumTMAPICurrency.class);

    static {
        // Binds the class to its XML type name in the data contract namespace so Axis can match it
        // in messages.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://schemas.datacontract.org/2004/07/Exbos.Applications.TMCardPortal.Components.TMAPI.Data", "EnumTMAPICurrency"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
