/*
 * Holds the contact-based and contactless references to ATR data and converts them to and from
 * bytes. Each reference is a tag (0xCB for contact-based, 0xCC for contactless), a length byte, a
 * two-byte FID and a record number. toByteArray writes one 5-byte reference when tag holds 0xCB or
 * 0xCC, and otherwise writes both references as 10 bytes.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class ARR {
    /**
     * Holds 0xCB or 0xCC only when the object has a single reference; it is 0x00 otherwise, and
     * toByteArray then writes both references.
     */
    private byte tag;
    /**
     * Written before every reference and always 3, for the two FID bytes and the record number;
     * the parser does not read the input's length byte.
     */
    private byte refLength;


    /**
     * FID of the EF_ATR file reference to DF which must be selected in contact-based communication
     */
    private byte[] contactBasedFid;
    /**
     * FID of the EF_ATR file reference to DF which must be selected in contactless communication
     */
    private byte[] contactlessFid;
    /**
     * Record number of the DO in EF ATR file which contains the ATR to be sent in contact mode
     */
    private byte contactBasedRecordNo;
    /**
     * Record number of the DO in EF ATR file which contains the ATR to be sent in contactless mode
     */
    private byte contactlessRecordNo;

    public byte[] getContactBasedFID() {
        return contactBasedFid;
    }

    public byte[] getContactlessFID() {
        return contactlessFid;
    }

    public byte getContactBasedRecordNo() {
        return contactBasedRecordNo;
    }

    public byte getContactlessRecordNo() {
        return contactlessRecordNo;
    }

    /**
     * A 5-byte or 10-byte array is parsed, and the tag at arrdata[0] decides which fields get
     * bytes 2 to 4; for example {0xCB,0x03,0x2F,0x01,0x05} gives contactBasedFid {0x2F,0x01} and
     * record 5. Other lengths or tags leave the fields unset.
     */
    public ARR( byte[] arrdata) {
        tag = 0x00;
        refLength = 0x03;

        if(arrdata.length==5){
            if(arrdata[0]==(byte)0xCB){
                tag = arrdata[0];
                contactBasedFid = new byte[2];
                contactBasedFid[0]= arrdata[2];
                contactBasedFid[1]= arrdata[3];

                contactBasedRecordNo= arrdata[4];
            }
            if(arrdata[0]==(byte)0xCC){
                tag = arrdata[0];
                contactlessFid = new byte[2];
                contactlessFid[0]= arrdata[2];
                contactlessFid[1]= arrdata[3];

                contactlessRecordNo= arrdata[4];
            }
        }
        else if(arrdata.length==10){
            // The second reference comes from bytes 7 to 9 and goes to the other kind, since the
            // tag at index 5 is not read; tag stays 0x00, so toByteArray writes both references
            // back.
            if(arrdata[0]==(byte)0xCB){
                contactBasedFid = new byte[2];
                contactBasedFid[0]= arrdata[2];
                contactBasedFid[1]= arrdata[3];
                contactBasedRecordNo= arrdata[4];

                contactlessFid = new byte[2];
                contactlessFid[0]= arrdata[7];
                contactlessFid[1]= arrdata[8];

                contactlessRecordNo= arrdata[9];
            }
            if(arrdata[0]==(byte)0xCC){
                contactlessFid = new byte[2];
                contactlessFid[0]= arrdata[2];
                contactlessFid[1]= arrdata[3];

                contactlessRecordNo= arrdata[4];

                contactBasedFid = new byte[2];
                contactBasedFid[0]= arrdata[7];
                contactBasedFid[1]= arrdata[8];
                contactBasedRecordNo= arrdata[9];
            }
        }
    }

    /**
     * Copies only the first two bytes of fid, so fid needs at least two.
     */
    public ARR( boolean isContactless, byte[]fid, byte recNo ) {
        tag = 0x00;
        refLength = 0x03;

        if(isContactless==true){
            contactlessFid = new byte[2];
            tag = (byte)0xCC;
            contactlessFid[0]= fid[0];
            contactlessFid[1]= fid[1];

            contactlessRecordNo= recNo;
        }else {
            contactBasedFid = new byte[2];
            tag = (byte)0xCB;
            contactBasedFid[0]= fid[0];
            contactBasedFid[1]= fid[1];

            contactBasedRecordNo= recNo;
        }
    }

    /**
     * Leaves tag at 0x00, so toByteArray writes the 10-byte form.
     */
    public ARR( byte[]fidCB, byte recNoCB, byte[]fidCL, byte recNoCL ) {
        tag = 0x00;
        refLength = 0x03;

        contactBasedFid = new byte[2];
        contactBasedFid[0]= fidCB[0];
        contactBasedFid[1]= fidCB[1];
        contactBasedRecordNo= recNoCB;

        contactlessFid = new byte[2];
        contactlessFid[0]= fidCL[0];
        contactlessFid[1]= fidCL[1];

        contactlessRecordNo= recNoCL;
    }

    public byte[] toByteArray(){
        byte[] arrByteArray;
        // 0xCB and 0xCC are negative as Java bytes, so this test picks the single-reference form.
        if(tag<0){
            arrByteArray = new byte[5];
            // Which reference is written depends on contactBasedRecordNo being positive, not on
            // tag.
            if(contactBasedRecordNo>0){
                arrByteArray[0]= tag;
                arrByteArray[1]= refLength;
                arrByteArray[2]= contactBasedFid[0];
                arrByteArray[3]= contactBasedFid[1];
                arrByteArray[4]= contactBasedRecordNo;
            }
            else{
                arrByteArray[0]= tag;
                arrByteArray[1]= refLength;
                arrByteArray[2]= contactlessFid[0];
                arrByteArray[3]= contactlessFid[1];
                arrByteArray[4]= contactlessRecordNo;
            }
        }
        else{
            // Contact-based always comes first, whatever order the parsed input had.
            arrByteArray = new byte[10];

            arrByteArray[0]= (byte)0xCB;
            arrByteArray[1]= refLength;
            arrByteArray[2]= contactBasedFid[0];
            arrByteArray[3]= contactBasedFid[1];
            arrByteArray[4]= contactBasedRecordNo;

            arrByteArray[5]= (byte)0xCC;
            arrByteArray[6]= refLength;
            arrByteArray[7]= contactlessFid[0];
            arrByteArray[8]= contactlessFid[1];
            arrByteArray[9]= contactlessRecordNo;
        }
        return arrByteArray;
    }
}
