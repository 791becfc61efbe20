/*
 * Base for serializable beans: toString lists the fields through reflection in short-prefix style,
 * and clone copies the object through an in-memory serialization round trip, so every field of a
 * subclass must itself be serializable for the copy to succeed.
 */
package com.quararex.qp.modules.commons;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableBean implements Serializable {
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

    /**
     * Deep copy made by serializing and then deserializing. Returns null if any field cannot be
     * serialized.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try{
             // 写入字节流
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             ObjectOutputStream obs = new ObjectOutputStream(out);
             obs.writeObject(this);
             // Closing flushes the object stream's buffer, so the byte array read below holds the
             // whole object.
             obs.close();
             // 分配内存，写入原始对象，生成新对象
             ByteArrayInputStream ios = new ByteArrayInputStream(out.toByteArray());
             ObjectInputStream ois = new ObjectInputStream(ios);
             obj = ois.readObject();
             ois.close();
        }catch(Exception e){
            obj = null;
        }

        return obj;
    }


}
