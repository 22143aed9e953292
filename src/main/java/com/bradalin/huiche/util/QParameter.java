/*
 * Holds one request parameter as a name and value pair that compares by name first, then by value.
 */
package com.bradalin.huiche.util;

import java.io.Serializable;

/**
 * A simple representation of an HTTP request parameter.
 */
public class QParameter implements Serializable, Comparable {
    private static final long serialVersionUID = 5164951358145483848L;
    
    /**
     * Package-private, so QHttpClient reads these fields directly when building form and multipart
     * parts.
     */
    String mName;
    String mValue;

    public QParameter(String name, String value) {
        this.mName = name;
        this.mValue = value;
    }
    
    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object != null) {
            if (this == object) {
                result = true;
            } else if (object instanceof QParameter) {
                QParameter param = (QParameter) object;
                // Both fields of this object must be non-null; a null argument just gives false.
                if (this.mName.equals(param.mName) &&
                    this.mValue.equals(param.mValue)) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int compareTo(Object o) {
        QParameter p = (QParameter)o;

        int compare;
        // Compares name, then value, as plain strings, so ("a","10") sorts before ("a","2")
        // because '1' < '2'. A non-QParameter argument throws ClassCastException.
        if ((compare = this.mName.compareTo(p.mName)) == 0) {
            compare = this.mValue.compareTo(p.mValue);
        }

        return compare;
    }
}
