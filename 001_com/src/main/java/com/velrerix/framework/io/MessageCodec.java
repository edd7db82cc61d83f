/*
 * Converts a Message to and from bytes in a small tagged format built on DataOutputStream and
 * DataInputStream. encode writes the type, a body flag and, when there is a body, one tagged
 * value; decode reads the same layout from a stream and rebuilds the Message. Values nest: arrays,
 * Vectors and Hashtables write a tag and an int count followed by their elements, each written by
 * the recursive writeObject and read back by readObject.
 */
package com.velrerix.framework.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageCodec {

    // Encodes a Message object so it can be transferred over the network
    //
    // Format:
    //    message.type:[1 byte]
    //    body flag:[1 byte]
    //    message.body:[? bytes]

    public static final byte[] encode(Message message) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dout =  new DataOutputStream(baos);

        // Example: Message(type 2, Byte 5) becomes the bytes 02 01 02 05, which are the type, the
        // body flag, tag 2 for Byte, and the value.
        dout.writeByte(message.type);
        if (message.body != null) {
            dout.writeByte(1); // Message object has body
            MessageCodec.writeObject(message.body, dout);
        } else {
            dout.writeByte(0); // Message object does not have body
        }
        return baos.toByteArray();
    }

    // Decodes a Message object from the stream

     public static final Message decode(DataInputStream din) throws Exception {
        // Reads exactly the bytes encode wrote for one message; a stream that ends early makes
        // DataInputStream throw EOFException, and any flag other than 1 is read as no body.
        byte type = din.readByte();
        Object body = null;
        byte hasBody = din.readByte();
        if (hasBody == 1) { // Message object has body
            body = MessageCodec.readObject(din);
        }
        return new Message(type, body);
    }

    /*--- Private interface ---*/

    private static Object readObject(DataInputStream din) throws Exception {
        // Tags: 1 Boolean, 2 Byte, 3 Short, 4 Integer, 5 Long, 6 Float, 7 Double, 8 byte[], 9
        // String, 10 Object[], 11 Vector, 12 Hashtable; each must match the layout writeObject
        // produced.
        byte type = din.readByte();

        switch (type) {
            case 1: {
                // Any byte other than 1 decodes as false.
                return new Boolean((din.readByte()==1)?true:false);
            }
            case 2: {
                return new Byte(din.readByte());
            }
            case 3: {
                return new Short(din.readShort());
            }
            case 4: {
                return new Integer(din.readInt());
            }
            case 5: {
                return new Long(din.readLong());
            }
            case 6: {
                // Floats and doubles travel as their IEEE bit patterns inside an int or a long.
                return new Float(Float.intBitsToFloat(din.readInt()));
            }
            case 7: {
                return new Double(Double.longBitsToDouble(din.readLong()));
            }
            case 8: {
                int length = readLength(din);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                for (int i=0;i<length;i++) {
                    value.write(din.readByte());
                }
                return value.toByteArray();
            }
            case 9: {
                // Modified UTF-8 with a two-byte length prefix, matching writeUTF.
                return din.readUTF();
            }
            case 10: {
                int length = readLength(din);
                Vector items = new Vector();
                for (int i=0;i<length;i++) {
                    items.addElement(MessageCodec.readObject(din));
                }
                // Always decodes to a plain Object[]: a String[] sent under tag 10 comes back as
                // an Object[] holding Strings.
                Object[] values = new Object[items.size()];
                items.copyInto(values);
                return values;
            }
            case 11: {
                int length = readLength(din);
                Vector values = new Vector();
                for (int i=0;i<length;i++) {
                    values.addElement(MessageCodec.readObject(din));
                }
                return values;
            }
            case 12: {
                int count = readLength(din);
                Hashtable values = new Hashtable();
                for (int i=0;i<count;i++) {
                    // Java evaluates arguments left to right, so the key is read before its value,
                    // in the same order writeObject writes them.
                    values.put(MessageCodec.readObject(din), MessageCodec.readObject(din));
                }
                return values;
            }
            default: {
                throw new Exception("Invalid object type-"+type);
            }
        }
    }

    /**
     * Rejects a negative count with an exception.
     */
    private static int readLength(DataInputStream din) throws Exception {
        int length = din.readInt();
        if (length < 0) {
            throw new Exception("Invalid length-"+length);
        }
        return length;
    }

    /**
     * Checks the types in order and writes a tag, then the value; a null anywhere, including
     * inside a container, matches no branch and throws.
     */
    private static void writeObject(Object obj, DataOutputStream dout) throws Exception {
        if (obj instanceof Boolean) {
            dout.writeByte(1);//type
            dout.writeByte(((Boolean)obj).booleanValue()?1:0);//value
            return;
        } else if (obj instanceof Byte) {
            dout.writeByte(2);//type
            dout.writeByte(((Byte)obj).byteValue());//value
            return;
        } else if (obj instanceof Short) {
            dout.writeByte(3);//type
            dout.writeShort(((Short)obj).shortValue());//value
            return;
        } else if (obj instanceof Integer) {
            dout.writeByte(4);//type
            dout.writeInt(((Integer)obj).intValue());//value
            return;
        } else if (obj instanceof Long) {
            dout.writeByte(5);//type
            dout.writeLong(((Long)obj).longValue());//value
            return;
        } else if (obj instanceof Float) {
            dout.writeByte(6);//type
            dout.writeInt(Float.floatToIntBits(((Float)obj).floatValue()));//value
            return;
        } else if (obj instanceof Double) {
            dout.writeByte(7);//type
            dout.writeLong(Double.doubleToLongBits(((Double)obj).doubleValue()));//value
            return;
        } else if (obj instanceof String) {
            dout.writeByte(9);//type
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
            dout.writeUTF(((String)obj));//value
            return;
        } else if (obj instanceof byte[]) {
            byte[] value = (byte[])obj;
            dout.writeByte(8);//type
            dout.writeInt(value.length);//len
            for (int i=0;i<value.length;i++) {
                dout.writeByte(value[i]);
            }
            return;
        } else if (obj instanceof Object[]) {
            Object[] values = (Object[])obj;
            dout.writeByte(10);//type
            dout.writeInt(values.length);//len
            // Elements are written recursively, so containers may nest inside one another.
            for (int i=0,len=values.length;i<len;i++) {
                MessageCodec.writeObject(values[i],dout);
            }
            return;
        } else if (obj instanceof Vector) {
            Vector values = (Vector)obj;
            dout.writeByte(11);//type
            dout.writeInt(values.size());//len
            for (int i=0,len=values.size();i<len;i++) {
                MessageCodec.writeObject(values.elementAt(i),dout);
            }
            return;
        } else if (obj instanceof Hashtable) {
            Hashtable values = (Hashtable)obj;
            dout.writeByte(12);//type
            // Hashtable order is arbitrary, but the count prefix and the key-value pairing let the
            // reader rebuild the same mappings.
            dout.writeInt(values.size());//len
            Enumeration keys = values.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = values.get(key);
                MessageCodec.writeObject(key, dout);
                MessageCodec.writeObject(value, dout);
            }
            return;
        } else {
            throw new Exception("Invalid object element: " + obj);
        }
    }
}
