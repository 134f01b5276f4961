package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.List;
import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DF_EF;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCParams;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCPoint;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Tags;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * Card commands for this card version. Every select stores the returned FCI in lastFCI, and the
 * reads that take no file identifier size themselves from it, so a select must come before them.
 */
public class CommandsV25 extends AbstractAkisCommands
{

    protected byte[] K_SM_ENC=new byte[32];
    protected byte[] K_SM_MAC=new byte[32];
    protected byte[] SSC=new byte[16];
    private static final String[] decodedStrings;
    // XOR-decodes the string table, one entry per pass
    static{
    String[] strings = new String[33];
    String chars="";
    char[] charArray;
    int strNo=-1;loop0: while(true){
        switch (strNo) {
            case 0:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[1] = new String(charArray).intern();
                strNo=1;
                chars="";
                continue loop0;
            case 1:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[2] = new String(charArray).intern();
                strNo=2;
                chars="";
                continue loop0;
            case 2:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[3] = new String(charArray).intern();
                strNo=3;
                chars="";
                continue loop0;
            case 3:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[4] = new String(charArray).intern();
                strNo=4;
                chars="";
                continue loop0;
            case 4:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[5] = new String(charArray).intern();
                strNo=5;
                chars="";
                continue loop0;
            case 5:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[6] = new String(charArray).intern();
                strNo=6;
                chars="";
                continue loop0;
            case 6:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[7] = new String(charArray).intern();
                strNo=7;
                chars="";
                continue loop0;
            case 7:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[8] = new String(charArray).intern();
                strNo=8;
                chars="\u0013}F_\u0011u\u0003";
                continue loop0;
            case 8:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[9] = new String(charArray).intern();
                strNo=9;
                chars="\u0013}F_\u0011u\u0003";
                continue loop0;
            case 9:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[10] = new String(charArray).intern();
                strNo=10;
                chars="";
                continue loop0;
            case 10:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[11] = new String(charArray).intern();
                strNo=11;
                chars="";
                continue loop0;
            case 11:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[12] = new String(charArray).intern();
                strNo=12;
                chars="";
                continue loop0;
            case 12:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[13] = new String(charArray).intern();
                strNo=13;
                chars="";
                continue loop0;
            case 13:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[14] = new String(charArray).intern();
                strNo=14;
                chars="";
                continue loop0;
            case 14:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[15] = new String(charArray).intern();
                strNo=15;
                chars="";
                continue loop0;
            case 15:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[16] = new String(charArray).intern();
                strNo=16;
                chars="";
                continue loop0;
            case 16:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[17] = new String(charArray).intern();
                strNo=17;
                chars="";
                continue loop0;
            case 17:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[18] = new String(charArray).intern();
                strNo=18;
                chars="";
                continue loop0;
            case 18:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[19] = new String(charArray).intern();
                strNo=19;
                chars="";
                continue loop0;
            case 19:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[20] = new String(charArray).intern();
                strNo=20;
                chars="";
                continue loop0;
            case 20:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[21] = new String(charArray).intern();
                strNo=21;
                chars="";
                continue loop0;
            case 21:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[22] = new String(charArray).intern();
                strNo=22;
                chars="";
                continue loop0;
            case 22:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[23] = new String(charArray).intern();
                strNo=23;
                chars="";
                continue loop0;
            case 23:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[24] = new String(charArray).intern();
                strNo=24;
                chars="";
                continue loop0;
            case 24:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[25] = new String(charArray).intern();
                strNo=25;
                chars="";
                continue loop0;
            case 25:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[26] = new String(charArray).intern();
                strNo=26;
                chars="";
                continue loop0;
            case 26:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[27] = new String(charArray).intern();
                strNo=27;
                chars="";
                continue loop0;
            case 27:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[28] = new String(charArray).intern();
                strNo=28;
                chars="";
                continue loop0;
            case 28:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[29] = new String(charArray).intern();
                strNo=29;
                chars="";
                continue loop0;
            case 29:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[30] = new String(charArray).intern();
                strNo=30;
                chars="";
                continue loop0;
            case 30:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[31] = new String(charArray).intern();
                strNo=31;
                chars="";
                continue loop0;
            case 31:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[32] = new String(charArray).intern();
                break loop0;
            default:
                charArray=chars.toCharArray();
                for(int i=0;i<charArray.length; i++)
                    switch (i%5) {
                        case 0:
                            charArray[i]=(char)(charArray[i]^0x40);
                            break;
                        case 1:
                            charArray[i]=(char)(charArray[i]^0x35);
                            break;
                        case 2:
                            charArray[i]=(char)(charArray[i]^0x07);
                            break;
                        case 3:
                            charArray[i]=(char)(charArray[i]^0x72);
                            break;
                        default:
                            charArray[i]=(char)(charArray[i]^0x23);
                            break;
                    }
                strings[0] = new String(charArray).intern();
                strNo=0;
                chars="";
                continue loop0;
        }
        }
        decodedStrings = strings;
    }



    public CommandsV25(ICommandTransmitter transmitter, Version vers)
	{
		super(transmitter, vers);
		phaseBytePosition = 3;
		fileAccessRules = new FileAccessRules((byte) 0x30,  (byte) 0x30, (byte) 0x30, (byte) 0x00);
		fileTypes = new FileTypes((byte) 0x01,  (byte) 0x01, (byte) 0x01, (byte) 0x01);

		putDataParam.cardLabel = new P1P2((byte)0x01,(byte)0x06);
		putDataParam.userInfo = new P1P2((byte)0x01,(byte)0x09);
		putDataParam.setBaudRate = new P1P2((byte)0x01,(byte)0x0A);
		putDataParam.company = new P1P2((byte)0x01,(byte)0x0D);
		putDataParam.applicationUnit = new P1P2((byte)0x01,(byte)0x0E);
		putDataParam.cardSerialNumber = new P1P2((byte)0x01,(byte)0x0F);
		putDataParam.currentDate = new P1P2((byte)0x01,(byte)0x10);
		putDataParam.atrOptionalBytes = new P1P2((byte)0x01,(byte)0x11);

		pso_param.cds = new P1P2((byte)0x9E,(byte)0x9A);
		pso_param.vds = new P1P2((byte)0x00,(byte)0xA8);
		pso_param.ccc = new P1P2((byte)0x8E,(byte)0x80);
		pso_param.vcc = new P1P2((byte)0x00,(byte)0xA2);
		pso_param.enc = new P1P2((byte)0x82,(byte)0x80);
		pso_param.dec = new P1P2((byte)0x80,(byte)0x82);
		pso_param.hash = new P1P2((byte)0x90,(byte)0x80);
		pso_param.cer = new P1P2((byte)0x00,(byte)0xAE);
	}

	protected byte deletableKeyType = (byte)0x00;
    protected byte undeletableKeyType = (byte)0x01;








    @Override
    public void createFile(FCI fci) throws AkisException, CardException,UnsupportedVersionException
    {
        byte[] command = new byte[5];
        byte[] data = new byte[100];
        int datalength = 0;


        command[1] = (byte) 0xE0;
        command[2] = 0x00;
        command[3] = 0x00;

        if (fci == null || fci.getFDB() == null || fci.getARR() == null)
        {
            throw new RuntimeException(decodedStrings[12]);
        }

        byte fileDescType = fci.getFDB()[0];

        data[datalength++] = FCI.FCP_62;
        data[datalength++] = 0;//length byte fill later

        data[datalength++] = (byte) 0x82;
        data[datalength++] = (byte) fci.getFDB().length;
        System.arraycopy(fci.getFDB(), 0, data, datalength, fci.getFDB().length);
        datalength += fci.getFDB().length;

        if (fci.getFID() != null)
        {
            data[datalength++] = (byte) 0x83;
            data[datalength++] = 2;
            data[datalength++] = fci.getFID()[0];
            data[datalength++] = fci.getFID()[1];
        }

        if (fci.getFCI_FID() != null)
        {
            data[datalength++] = (byte) 0x87;
            data[datalength++] = 2;
            data[datalength++] = fci.getFCI_FID()[0];
            data[datalength++] = fci.getFCI_FID()[1];
        }


        data[datalength++] = (byte) 0xA1;
        byte[] arrData = fci.getARR().toByteArray();
        data[datalength++] = (byte) arrData.length;
        System.arraycopy(arrData, 0, data, datalength, arrData.length);
        datalength += arrData.length;

        if (fileDescType == FileDescriptor.DedicatedFile.getValue())
        {
            if (fci.getDFName() != null)
            {
                data[datalength++] = (byte) 0x84;
                data[datalength++] = (byte) fci.getDFName().length;
                System.arraycopy(fci.getDFName(), 0, data, datalength, fci.getDFName().length);
                datalength += fci.getDFName().length;
            }

        }
        if (fileDescType == FileDescriptor.Binary.getValue() ||
                 fileDescType == FileDescriptor.FixedRecord.getValue() ||
                 fileDescType == FileDescriptor.VarRecord.getValue() ||
                 fileDescType == FileDescriptor.FixedCycRecord.getValue() )
        {
            if(fci.getSFI()==0)
            {
                data[datalength++] = (byte) 0x88;
                data[datalength++] = 0x00;
            }
            else
            {
                data[datalength++] = (byte) 0x88;
                data[datalength++] = 0x01;
                data[datalength++] = fci.getSFI();
            }

            if (fci.getFileLength() != -1)
            {
                data[datalength++] = (byte) 0x81;
                data[datalength++] = 0x02;
                data[datalength++] = (byte) (fci.getFileLength() >> 8);
                data[datalength++] = (byte) fci.getFileLength();
            }
        }


        data[1] = (byte) (datalength - 2);


        byte[] finaldata = new byte[datalength + command.length];
        System.arraycopy(command, 0, finaldata, 0, command.length);
        finaldata[command.length - 1] = (byte) datalength;
        System.arraycopy(data, 0, finaldata, command.length, datalength);

        sendCommand(finaldata);
    }



    @Override
    public void createBinaryEFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException,UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    @Override
    public void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException,UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    @Override
    public void createDFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException,UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    @Override
    public void createDFbyName(byte[] FID, byte[] name, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException,UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }



    @Override
    public void deleteCurrent() throws AkisException, CardException,UnsupportedVersionException
    {
        byte[] command = new byte[5];
        command[1] = (byte) 0xE4;
        command[2] = 0x00;
        command[3] = 0x00;
        command[4] = 0;
        sendCommand(command);
    }

    @Override
    public void deleteByFIDUnderMF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException,UnsupportedVersionException
    {
        deleteByFIDUnderDF(FID, fileLevel);
    }

    @Override
    public void deleteByFIDUnderDF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException,UnsupportedVersionException
    {
        byte p1 = (fileLevel == FileLevel.DF ? (byte) 0x01 : (byte) 0x02);

        byte[] command = new byte[8];

        command[1] = (byte) 0xE4;
        command[2] = p1;
        command[3] = 0x00;
        command[4] = (byte) 0x02;

        command[5] = FID[0];
        command[6] = FID[1];

        sendCommand(command);
    }

    @Override
    public void deleteDFByName(byte[] dfName) throws AkisException, CardException,UnsupportedVersionException
    {
        byte[] command = new byte[5];

        command[1] = (byte) 0xE4;
        command[2] = (byte) 0x04;
        command[3] = 0x00;
        command[4] = 0;//to be filled

        byte[] finalCommand = new byte[command.length+dfName.length+1];
        command[4] = (byte)dfName.length;//dfName len

        System.arraycopy(command,0,finalCommand,0,command.length);
        System.arraycopy(dfName,0,finalCommand,command.length,dfName.length);
        finalCommand[finalCommand.length-1] = (byte)0x00;//length of expected data

        sendCommand(finalCommand);

    }

    @Override
    public void deleteByFIDPathFromMF(byte[] FIDs, FileLevel fileLevel) throws AkisException, CardException,UnsupportedVersionException
    {
        byte[] command = new byte[5];

        command[1] = (byte) 0xE4;
        command[2] = (byte) 0x08;
        command[3] = 0x00;
        command[4] = 0;//to be filled

        byte[] finalCommand = new byte[command.length + FIDs.length + 1];
        command[4] = (byte) FIDs.length;

        System.arraycopy(command, 0, finalCommand, 0, command.length);
        System.arraycopy(FIDs, 0, finalCommand, command.length, FIDs.length);
        finalCommand[finalCommand.length - 1] = (byte) 0x00;//length of expected data

        sendCommand(finalCommand);

    }

    @Override
    public void deleteByFIDPathFromDF(byte[] FIDs, FileLevel fileLevel) throws AkisException, CardException,UnsupportedVersionException
    {
        byte[] command = new byte[5];

        command[1] = (byte) 0xE4;
        command[2] = (byte) 0x09;
        command[3] = 0x00;
        command[4] = 0;//to be filled

        byte[] finalCommand = new byte[command.length + FIDs.length + 1];
        command[4] = (byte) FIDs.length;//path len

        System.arraycopy(command, 0, finalCommand, 0, command.length);
        System.arraycopy(FIDs, 0, finalCommand, command.length, FIDs.length);
        finalCommand[finalCommand.length - 1] = (byte) 0x00;//length of expected data

        sendCommand(finalCommand);
    }

	/**
	 * This version has no delete by name path, so this always throws.
	 */
	@Override
	public void deleteByNamePathFromMF(byte[] path, FileLevel lev)
		throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}

	/**
	 * Always throws: this version has no delete by name path relative to a DF.
	 */
	@Override
	public void deleteByNamePathFromDF(byte[] path, FileLevel lev)
		throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteParentDF()
		throws AkisException, CardException, UnsupportedVersionException
	{
		// DELETE FILE (E4) with P1 = 03: the parent DF
		byte[] command = { 0x00, (byte)0xE4, 0x03, 0x00, 0x00 };
		sendCommand(command);
	}

    /**
     * Selecting the MF also replaces lastFCI, so later reads use the MF's FCI.
     */
    @Override
    public FCI selectMF() throws AkisException, CardException
    {
		// 00 A4 00 00 00
		byte[] command = { 0x00, (byte)0xA4, 0x00, 0x00, 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }
	
    /**
     * FID must hold at least two bytes; only the first two are sent.
     */
    @Override
    public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException
    {
		// 00 A4 00 00 02 FID1 FID2 00
		byte[] command = { 0x00, (byte)0xA4, 0x00, 0x00, 2, FID[0], FID[1], 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }
	
    @Override
    public FCI selectChildDF(byte[] FID) throws AkisException, CardException
    {
		// 00 A4 01 00 02 FID1 FID2 00
		byte[] command = { 0x00, (byte)0xA4, 0x01, 0x00, 2, FID[0], FID[1], 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	
    	return new FCI(ret);
    }

	@Override
	public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException
    {
		// 00 A4 02 00 02 FID1 FID2 00
    	byte[] command = { 0x00, (byte)0xA4, 0x02, 0x00, 2, FID[0], FID[1], 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

    @Override
    public FCI selectParentDF() throws AkisException, CardException
    {
		// 00 A4 03 00 00
		byte[] command = { 0x00, (byte)0xA4, 0x03, 0x00, 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

    /**
     * Lc is the name length cast to a byte, so a name must be 1 to 255 bytes long. The final byte
     * is Le = 00, which asks for the FCI.
     */
    @Override
    public FCI selectDFByName(byte[] name) throws AkisException, CardException
    {
		// 00 A4 04 00 Lc name 00
    	byte[] command = { 0x00, (byte)0xA4, 0x04, 0x00, 0 };
    	command[4] = (byte)name.length;
    	byte[] cmd = new byte[command.length + name.length + 1];
		System.arraycopy(command, 0, cmd, 0, command.length);
		System.arraycopy(name, 0, cmd, command.length, name.length);
		cmd[cmd.length-1] = 0;

		byte[] ret = sendCommand(cmd).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

    /**
     * Same layout as selectDFByName, with P1 = 08: the path starts at the MF and excludes the MF's
     * own identifier.
     */
    @Override
    public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException
    {
		// 00 A4 08 00 Lc path 00
    	byte[] command = { 0x00, (byte)0xA4, 0x08, 0x00, 0 };
		command[4] = (byte)path.length;
		byte[] cmd = new byte[command.length + path.length + 1];
		System.arraycopy(command, 0, cmd, 0, command.length);
		System.arraycopy(path, 0, cmd, command.length, path.length);
		cmd[cmd.length-1] = 0;

		byte[] ret = sendCommand(cmd).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

	/**
	 * P1 = 09: the path starts from the current DF.
	 */
	@Override
	public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException
    {
		// 00 A4 09 00 Lc path 00
    	byte[] command = { 0x00, (byte)0xA4, 0x09, 0x00, 0 };
		command[4] = (byte)path.length;
		byte[] cmd = new byte[command.length + path.length + 1];
		System.arraycopy(command, 0, cmd, 0, command.length);
		System.arraycopy(path, 0, cmd, command.length, path.length);
		cmd[cmd.length-1] = 0;
		
		byte[] ret = sendCommand(cmd).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

	/**
	 * Returns null when the selected EF reports a length of 0 or less. Otherwise it reads the
	 * whole file using the FCI that the select has just stored.
	 */
	@Override
	public byte[] readFileBySelectingUnderActiveDF(byte fid[]) throws AkisException, CardException
    {
    	FCI fcireturn = selectEFUnderDF(fid);
        int length = fcireturn.getFileLength();
        byte[] toreturn=null;
        if ( length > 0 )
        {
            toreturn = readBinaryFile(length);
        }
        return toreturn;
    }

	@Override
	public byte[] readBinaryFile(int len) throws AkisException, CardException
    {
        return readBinaryFile(0, len);
    }

	/**
	 * Reads from the file selected last. The length is clamped to the bytes left after offset
	 * according to lastFCI. Example: file length 300, offset 100, len 500 reads 200 bytes. Returns
	 * null when nothing is left to read.
	 */
	@Override
	public byte[] readBinaryFile(int offset, int len) throws AkisException, CardException
    {
        byte[] result=null;

        int fileld = lastFCI.getFileLength();
        int currentLen = fileld - offset;   // Baslangictan dosyanin sonuna kadarki byte
        int havale = 208;
        boolean flag = AbstractAkisCommands.b;

        
        if(currentLen < len)
            len = currentLen;
        int copyOffset = 0;
        
        // Lengths of 0x8000 or more, and reads that reach past offset 0x7FFF, use B1, where the
        // offset travels in a 54 tag. With B0, the P1-P2 offset is limited to 15 bits because bit
        // 8 of P1 marks an SFI.
        if (len >= 0x8000 || len > 0 && offset + len > 0x8000)
        {
        	result = new byte[len];
        	// READ BINARY (B1) with the offset given in a 54 tag
    		byte[] command = new byte[] { (byte)0x00, (byte)0xB1, (byte)0x00, (byte)0x00, (byte)0x04, (byte)0x54, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x0a };
    		
    		do
        	{
    			command[7] = (byte)(offset >> 8);
    			command[8] = (byte)offset;
    			// Each command asks for at most 208 bytes. Example: 500 bytes are read as 208, 208
    			// and 84.
    			byte hv = (byte) (len > havale ? havale : len);
    			
    			hv = (byte) (flag ? len : hv);
    			command[command.length-1] = hv;
    			
            	ResponseAPDU resp = sendCommand(command);

                byte bin[] = new byte[resp.getData().length];
                
                bin= resp.getData();

        		if(len > bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, bin.length);
        		}
        		if(flag || len <= bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, len);
        		}
        		
        		// The loop advances by the bytes actually returned, so a short answer is followed
        		// by another command for the rest.
        		len -= bin.length;
                copyOffset += bin.length;
                offset += bin.length;
            } while(len > 0);
    	}
        else if (len >0)
        {
    		result = new byte[len];

    		// READ BINARY (B0) with the offset in P1-P2
    		byte[] command = new byte[]{(byte)0x00, (byte)0xB0, (byte)0x00, (byte)0x00, (byte)0x00};
            do
            {
            	command[2] = (byte)((offset & 0xFF00) >> 8);
            	command[3] = (byte)(offset & 0x00FF);

                    byte hv = (byte) (len > havale ? havale : len);
                    
                    hv = (byte) (flag ? len : hv);
                    command[command.length-1] = hv;
                	ResponseAPDU resp = sendCommand(command);

                    byte bin[] = new byte[resp.getData().length];
                    
                    bin= resp.getData();

            		if(len > bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, bin.length);
            		}
            		if(flag || len <= bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, len);
            		}
            		
            		len -= bin.length;
                    copyOffset += bin.length;
                    offset += bin.length;
            } while(len > 0);
        }

        return result;
    }
           
    /**
     * The identifier becomes 00 SFI. On the short path SFI must be below 0x20, or the call
     * throws.
     */
    @Override
    public byte[] readBinaryFile(int offset, int len, byte SFI) throws AkisException, CardException
    {
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = SFI;

        return readBinaryFile(offset, len, fid);
    }

	/**
	 * Unlike the two-argument form, this does not clamp len to lastFCI. It reads the file named by
	 * fid instead of the current one.
	 */
	@Override
	public byte[] readBinaryFile(int offset, int len, byte[] fid) throws AkisException, CardException
    {
        byte[] result =null;
        boolean flag = AbstractAkisCommands.b;
        int havale = 208;
        int copyOffset = 0;
        
        // Reads that reach past offset 255 use B1 too, as P2 alone cannot carry their offsets.
        if (len >= 0x8000 || len > 0 && offset + len > 0x100)
        {
        	result = new byte[len];
        	// READ BINARY (B1) of the given file, offset given in a 54 tag
        	byte[] command = new byte[] { (byte)0x00, (byte)0xB1, (byte)0x00, (byte)0x00, (byte)0x04, (byte)0x54, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x0a };
        	
        	// For B1, P1-P2 carry the full file identifier.
        	command[2] = fid[0];
        	command[3] = fid[1];

        	do
        	{
        		command[7] = (byte)(offset >> 8);
        		command[8] = (byte)offset;

        		byte hv = (byte) (len > havale ? havale : len);
        		
        		hv = (byte) (flag ? len : hv);
        		command[command.length-1] = hv;
        		
            	ResponseAPDU resp = sendCommand(command);

                byte bin[] = new byte[resp.getData().length];
                
                bin= resp.getData();

        		if(len > bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, bin.length);
        		}
        		if(flag || len <= bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, len);
        		}

            	len -= bin.length;
                offset += bin.length;
                copyOffset += bin.length;
        	} while(len > 0);
        }
        else
        {
        	if (len > 0)
        	{
            	result = new byte[len];

                // only a short file identifier (00 xx with xx below 0x20) is accepted here
                if (fid[0] != 0x00 
        				|| (fid[1] & 0xE0) != 0) {
        			throw new RuntimeException(decodedStrings[22]);
        		}
            	
            	// READ BINARY (B0): SFI in P1 with bit 8 set, offset in P2
            	byte[] command = new byte[]{(byte)0x00, (byte)0xB0, (byte)((fid[1]|0x80) & 0xFF), (byte)(offset & 0x00FF), (byte)0x00};
            	do
            	{
                    // With an SFI in P1, only P2 holds the offset; reads that reach past 255 took
                    // the B1 branch above.
                    command[3] = (byte)offset;

                    byte hv = (byte) (len > havale ? havale : len);
                    
                    hv = (byte) (flag ? len : hv);
                    command[command.length-1] = hv;
                    
                	ResponseAPDU resp = sendCommand(command);

                    byte bin[] = new byte[resp.getData().length];
                    
                    bin= resp.getData();

            		if(len > bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, bin.length);
            		}
            		if(flag || len <= bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, len);
            		}
            		
            		len -= bin.length;
                    offset += bin.length;
                    copyOffset += bin.length;

                } while(len > 0);
            }
        }
        return result;
    }
    
    @Override
    public byte[] readRecordFile(byte recNo) throws AkisException, CardException, UnsupportedVersionException
    {
        return ReadRecord(recNo, (byte) 0);
    }

    @Override
    public byte[] readRecordFile(byte recNo, byte SFI) throws AkisException, CardException, UnsupportedVersionException
    {
        return ReadRecord(recNo, SFI);
    }

    /**
     * P2 = SFI << 3 | 4 selects record recNo by absolute number in the file given by SFI. Example:
     * SFI 1 gives P2 = 0x0C, and SFI 0 means the current file. A nonzero recNo reads that one
     * record. Record 0 reads records from number 1 upward until lastFCI's file length is filled.
     */
    protected byte[] ReadRecord(byte recNo,byte SFI) throws AkisException, CardException
    {
        boolean	flag		= AbstractAkisCommands.b;
        int i			= 0;
        int len			= 0;
        byte[] result	= null;

        if (recNo != 0)
        {
            result = A_ReadRecord(recNo, (byte)((SFI << 3) | 0x04));

            if (!flag)	return result;
        }

        // read the records one after another until the file length is filled
            int	maxsize = lastFCI.getFileLength();
            
            byte[] data = new byte[maxsize];
            // Records are appended in order, so their total size must not exceed the file length
            // in lastFCI.
            while((flag && i == 0) || (len < maxsize))
            {
            	result = A_ReadRecord((byte)++i, (byte)((SFI << 3) | 0x04));
                System.arraycopy(result, 0, data, len, result.length);
                len += result.length;
            }
            
            result = data;

        return result;
    }


    /**
     * Returns a copy of the response data; the caller owns the array.
     */
    protected byte[] A_ReadRecord(byte recNo, byte P2) throws AkisException, CardException
    {
    	// READ RECORD (B2)
    	byte[] command = new byte[]{(byte)0x00, 
    								(byte)0xB2, 
									(byte)0x00, 
									(byte)0x00, 
									(byte)0x00};
        
        command[2] = recNo;
        command[3] = P2;

        ResponseAPDU ret = sendCommand(command);
        byte	   bin[] = new byte[ret.getData().length];

        System.arraycopy(ret.getData(),0,bin,0,bin.length);
        
        return bin;
    }

  	/**
  	 * Writes content from the start of the current file.
  	 */
  	@Override
  	public void updateBinaryFile(byte[] content)
  		throws AkisException, CardException, UnsupportedVersionException
  	{
  	    updateBinaryFile(content, 0);
  	}

    /**
     * Writes into the current file at offset. Empty content sends nothing. Content of 0x8000 bytes
     * or more, or content that reaches past offset 0x7FFF, uses D7 with the offset in a 54 tag and
     * the data in a 53 tag, at most 190 bytes per command. Other content uses D6 with the offset
     * in P1-P2, at most 196 bytes per command.
     * Example: 400 bytes with D6 go out as 196, 196 and 8.
     */
    @Override
    public void updateBinaryFile(byte[] content, int offset)
    	throws AkisException, CardException, UnsupportedVersionException
	{
	    boolean		flag			= AbstractAkisCommands.b;
	    byte[]			command		= null;
	    byte[] cmd         = null;

	    int totalBytes = content.length;
	    
	    int writeOffset	= 0;
	    
	    if (totalBytes >= 0x8000 || totalBytes > 0 && offset + totalBytes > 0x8000)
	    {
	    	// UPDATE BINARY (D7): offset in a 54 tag, data in a 53 tag
		    command = new byte[]{	(byte)0x00, (byte)0xD7,
		                             (byte)0x00, (byte)0x00, (byte)0x00,
		                             (byte)0x54, (byte)0x02, (byte)0x00,
		                             (byte)0x00, (byte)0x53, (byte)0x00   };
		    
	        do
	        {
	            command[7] = (byte)(offset >> 8);
	            command[8] = (byte)offset;

	            int toWriteBytes = totalBytes > 190 ? 190: totalBytes;
	            if (flag) toWriteBytes = totalBytes;
	            command[0xA] = (byte) toWriteBytes;
	            command[4] =(byte)(toWriteBytes + command.length - 5);
	            
	            cmd = new byte[((byte)command.length + toWriteBytes)];
	            
	            System.arraycopy(command, 0, cmd, 0, command.length);
	            System.arraycopy(content, writeOffset, cmd, command.length, toWriteBytes);
	
	            sendCommand(cmd);
	
	            // The source position, the remaining count and the card offset advance together,
	            // so each chunk continues where the last one ended.
	            writeOffset += toWriteBytes;
	            totalBytes  -= toWriteBytes;
	            offset += toWriteBytes;
	            
	        } while (totalBytes > 0);
	    }
	    else if (totalBytes > 0)
	    {
	        // UPDATE BINARY (D6) with the offset in P1-P2
	        command = new byte[]{(byte)0x00, 
	        					(byte)0xD6, 
	        					(byte)0x00, 
	        					(byte)0x00, 
	        					(byte)0x00};

	        do
	        {
	            command[2] = (byte)((offset & 0xFF00) >> 8);
	            command[3] = (byte)((byte)offset & 0x00FF);

	            int toWriteBytes = totalBytes > 196 ? 196: totalBytes;
	            if (flag) toWriteBytes = totalBytes;
	            command[command.length-1] = (byte) toWriteBytes;
                    
                cmd = new byte[command.length + toWriteBytes];

                System.arraycopy(command, 0, cmd, 0, command.length);
                System.arraycopy(content, writeOffset, cmd, command.length, toWriteBytes);

                sendCommand(cmd);                

                writeOffset += toWriteBytes;
	            totalBytes  -= toWriteBytes;
                offset      += toWriteBytes;
            } while (totalBytes > 0);
	    }
	}

    
    /**
     * Identifier 00 SFI, as in the matching readBinaryFile.
     */
    @Override
    public void updateBinaryFile(byte[] content, int offset, byte SFI) throws AkisException, CardException, UnsupportedVersionException
    {
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = SFI;

        updateBinaryFile(content, offset, fid);
    }

    @Override
	public void updateBinaryFile(byte[] data, int start, byte[] FID) throws AkisException, CardException,
			UnsupportedVersionException {
		boolean flag = AbstractAkisCommands.b;
		int leftSize = data.length;
		int filePointer = start;
		int dataPointer = 0;
		try {
			// Data of 32768 bytes or more, or data that reaches past offset 255, goes through the D7
			// branch below; any other non-empty data must use a short EF identifier, and empty
			// data sends nothing.
			if (leftSize >= 32768 || leftSize > 0 && start + leftSize > 256) { // extended apdu format
				final byte[] localBuffer = new byte[] { 0x00, (byte) 0xD7, 0x00,
						0x00, 0x07, 0x54, 0x02, 0x00, 0x00, 0x53, 0x00 };
				while (leftSize > 0) {
					localBuffer[2] = FID[0];
					localBuffer[3] = FID[1];
					// Only the low 16 bits of the file offset are sent, so offsets past 65535
					// wrap.
					localBuffer[7] = (byte) (filePointer >> 8);
					localBuffer[8] = (byte) filePointer;
					// Each chunk holds at most 190 bytes unless flag is set, in which case the
					// whole remainder goes in one command. Example: 400 bytes go as 190, 190 and
					// 20.
					int size = (leftSize > 190) ? (flag ? leftSize : 190)
							: leftSize;
					localBuffer[10] = (byte) size;
					// The length byte counts everything after the 5-byte header, so the 6 fixed
					// bytes plus the data. For 190 bytes that is 11 + 190 - 5 = 196.
					localBuffer[4] = (byte) (localBuffer.length + size - 5);
					final byte[] sendBuffer = new byte[localBuffer.length + size];
					System.arraycopy(localBuffer, 0, sendBuffer, 0,
							localBuffer.length);
					System.arraycopy(data, dataPointer, sendBuffer,
							localBuffer.length, size);
					this.sendCommand(sendBuffer);
					dataPointer += size;
					leftSize -= size;
					filePointer += size;
				}
			} else if (leftSize > 0) {
				final byte[] localBuffer = new byte[] { 0x00, (byte) 0xD6,
						0x00, 0x00, 0x00 };
				// Short EF identifier addressing needs FID[0] to be zero and the identifier to fit
				// in the low 5 bits of FID[1].
				if (FID[0] == 0x00 && (FID[1] & 0xE0) == 0x00) {
					while (leftSize > 0) {
						// Setting bit 0x80 in P1 marks the low bits as a short EF identifier, and
						// P2 then carries only one byte of offset.
						localBuffer[2] = (byte) (0x80 | (FID[1]));
						// Only the low 8 bits of the offset fit here; larger offsets took the D7
						// branch.
						localBuffer[3] = (byte) filePointer;
						// Chunks hold at most 196 bytes unless flag is set, which keeps the Lc
						// byte within one byte.
						int size = (leftSize > 196) ? (flag ? leftSize : 196)
								: leftSize;
						localBuffer[4] = (byte) size;
						final byte[] sendBuffer = new byte[localBuffer.length
								+ size];
						System.arraycopy(localBuffer, 0, sendBuffer, 0,
								localBuffer.length);
						System.arraycopy(data, dataPointer, sendBuffer,
								localBuffer.length, size);
						this.sendCommand(sendBuffer);
						dataPointer += size;
						leftSize -= size;
						filePointer += size;
					}
				} else {
					throw new RuntimeException(decodedStrings[5]);
				}
			}
		} catch (AkisException e) {
			throw e;
		}
	}
    
    @Override
	public void updateRecordFile(byte recNo, byte[] record) throws AkisException, CardException,
			UnsupportedVersionException {
		UpdateRecord(recNo, record, (byte) 0);
	}

    @Override
	public void updateRecordFile(byte recNo, byte[] record, byte SFI) throws AkisException, CardException,
			UnsupportedVersionException {
		UpdateRecord(recNo, record, SFI);
	}

    protected void UpdateRecord(byte recNo, byte[] record, byte SFI) throws AkisException, CardException {
		byte[] localBuffer = new byte[] { (byte) 0x00, (byte) 0xDC, 0x00, 0x00,
				0x00 };
		if (record == null)
			throw new RuntimeException(decodedStrings[26]);
		localBuffer[2] = recNo;
		// P2 places the SFI in its upper five bits and sets 0x04, so the record number in P1 is
		// taken as absolute. An SFI of 0 leaves the upper bits clear.
		localBuffer[3] = (byte) (SFI << 3 | 0x04);
		// The record length goes into a single Lc byte, so records longer than 255 bytes wrap.
		localBuffer[4] = (byte) record.length;
		final byte[] sendBuffer = new byte[localBuffer.length
				+ record.length];
		System.arraycopy(localBuffer, 0, sendBuffer, 0, localBuffer.length);
		System.arraycopy(record, 0, sendBuffer, localBuffer.length,
				record.length);
		this.sendCommand(sendBuffer);
	}

    @Override
	public void appendRecordFile(byte[] record) throws AkisException, CardException, UnsupportedVersionException {
		AppendRecord(record, (byte) 0);
	}

    @Override
	public void appendRecordFile(byte[] record, byte SFI) throws AkisException, CardException,
			UnsupportedVersionException {
		AppendRecord(record, SFI);
	}
    
    protected void AppendRecord(byte[] record, byte SFI) throws AkisException, CardException {
		byte[] localBuffer = new byte[] { (byte) 0x00, (byte) 0xE2, 0x00, 0x00,
				0x00 };
		if (record == null)
			throw new RuntimeException(decodedStrings[27]);
		// The SFI is shifted into the upper five bits of P2, and the low bits stay zero.
		localBuffer[3] = (byte) (SFI << 3);
		localBuffer[4] = (byte) record.length;
        final byte[] sendBuffer = new byte[localBuffer.length + record.length];
		System.arraycopy(localBuffer, 0, sendBuffer, 0, localBuffer.length);
		System.arraycopy(record, 0, sendBuffer, localBuffer.length,
				record.length);
		this.sendCommand(sendBuffer);
	}

    @Override
	public void eraseBinaryFile() throws AkisException, CardException, UnsupportedVersionException {
		eraseBinaryFile(0);
	}

    @Override
	public void eraseBinaryFile(int start) throws AkisException, CardException, UnsupportedVersionException {
		eraseBinaryFile(start, 0);
	}

    @Override
	public void eraseBinaryFile(int start, int len) throws AkisException, CardException,
			UnsupportedVersionException {
		boolean flag = AbstractAkisCommands.b;
		// totalSize is the end offset. Example: start 10 with len 5 gives 15.
		int totalSize = start + len;
		try {
			// Offsets of 32768 or more use the 0F command with a 0x54 offset tag. With len 0 only
			// the start is sent; otherwise both start and end are sent.
			if (start >= 32768) {
				final byte[] localBuffer = new byte[] { 0x00, 0x0F, 0x00, 0x00,
						0x04, 0x54, 0x02, 0x00, 0x00 };
				final byte[] localBuffer2 = new byte[] { 0x00, 0x0F, 0x00, 0x00,
						0x08, 0x54, 0x02, 0x00, 0x00, 0x54, 0x02, 0x00, 0x00, 0x00 };
				if (version == Version.V22_UEKAE_INF
						|| version == Version.V22_UEKAE_NXP) {
					localBuffer[0] = (byte) 0x80;
					localBuffer2[0] = (byte) 0x80;
				}
				if (len == 0) {
					localBuffer[7] = (byte) (start >> 8);
					localBuffer[8] = (byte) start;
					sendCommand(localBuffer);
					// Without flag, the single-offset command is the last one sent. With flag set,
					// execution goes on to the ranged command and then to the 0E path as well.
					if (!flag) {
						return;
					}
				}
				localBuffer2[7] = (byte) (start >> 8);
				localBuffer2[8] = (byte) start;
				localBuffer2[11] = (byte) (totalSize >> 8);
				localBuffer2[12] = (byte) totalSize;
				sendCommand(localBuffer2);
				if (!flag) {
					return;
				}
			}
		} catch (AkisException e) {
			throw e;
		}
		// A negative start sends nothing further.
		if (start < 0) {
			return;
		}
		final byte[] localBuffer = new byte[] { (byte) 0x80, 0x0E, 0x00, 0x00, 0x00 };
		final byte[] localBuffer2 = new byte[] { (byte) 0x80, 0x0E, 0x00, 0x00, 0x00,
				0x00, 0x00 };
		if (version == Version.V22_UEKAE_INF
				|| version == Version.V22_UEKAE_NXP) {
			localBuffer[0] = (byte) 0x80;
			localBuffer2[0] = (byte) 0x80;
		}
		// With len 0 only the start offset is sent, in P1 and P2.
		if (len == 0) {
			localBuffer[2] = (byte) ((start & 0xFF00) >> 8);
			localBuffer[3] = (byte) (start & 0xFF);
			sendCommand(localBuffer);
			if (!flag) {
				return;
			}
		}
		localBuffer2[2] = (byte) ((start & 0xFF00) >> 8);
		localBuffer2[3] = (byte) (start & 0xFF);
		// When the end offset fits in a byte and flag is clear, a 1-byte length field is used.
		// Otherwise a 2-byte big-endian field is used. Example: an end of 300 gives 01 2C.
		if (totalSize <= 255 && !flag) {
			localBuffer2[4] = 0x01;
			localBuffer2[5] = (byte) totalSize;
		} else {
			localBuffer2[4] = 0x02;
			localBuffer2[5] = (byte) (totalSize >> 8);
			localBuffer2[6] = (byte) totalSize;
		}
		sendCommand(localBuffer2);
	}

    @Override
	public void eraseBinaryFile(int start, int len, byte SFI) throws AkisException, CardException,
			UnsupportedVersionException {
		// A bare SFI is placed in FID[1] with FID[0] set to zero, so it follows the short EF
		// identifier path.
		final byte[] FID = new byte[2];
        FID[1] = SFI;
        eraseBinaryFile(start, len, FID);
	}

    @Override
	public void eraseBinaryFile(int start, int len, byte[] FID) throws AkisException, CardException,
			UnsupportedVersionException {
		boolean flag = AbstractAkisCommands.b;
		int totalSize = start + len;
		if (FID == null) {
			throw new RuntimeException(decodedStrings[8]);
		}
		try {
			// Offsets above 255, which P2 cannot carry beside a short EF identifier, address the
			// file by its FID in P1 and P2, with start and end given as 0x54 tags.
			if (start > 255) {
				final byte[] localBuffer = new byte[] { (byte) 0x80, 0x0F,
						FID[0], FID[1], 0x08, 0x54, 0x02, 0x00, 0x00, 0x54,
						0x02, 0x00, 0x00, 0x00 };
				if (version == Version.V22_UEKAE_INF
						|| version == Version.V22_UEKAE_NXP) {
					localBuffer[0] = (byte) 0x80;
				}
				localBuffer[7] = (byte) (start >> 8);
				localBuffer[8] = (byte) start;
				localBuffer[11] = (byte) (totalSize >> 8);
				localBuffer[12] = (byte) totalSize;
				sendCommand(localBuffer);
				if (!flag) {
					return;
				}
			}
		} catch (AkisException e) {
			throw e;
		}
		if (start < 0) {
			return;
		}
		// short EF identifier addressing
		if (FID[0] == 0x00 && (FID[1] & 0xE0) == 0x00) {
			final byte[] localBuffer = new byte[] { (byte) 0x80, 0x0E,
					(byte) (0x80 | FID[1]), (byte) (start & 0xFF), 0x00,
					0x00, 0x00 };
			if (version == Version.V22_UEKAE_INF
					|| version == Version.V22_UEKAE_NXP) {
				localBuffer[0] = (byte) 0x80;
			}
			if (totalSize <= 255 && !flag) {
				localBuffer[4] = 1;
				localBuffer[5] = (byte) totalSize;
			}
			else {
				localBuffer[4] = 2;
				localBuffer[5] = (byte) (totalSize >> 8);
				localBuffer[6] = (byte) totalSize;
			}
			sendCommand(localBuffer);
			return;
		}
		throw new RuntimeException(decodedStrings[7]);
	}

    @Override
	public void closeEF() throws CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public List<DF_EF> dir() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public void writePrivateKey(RSAKeyFields fields, int keyID) throws AkisException, CardException,
			UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public void writePublicKey(RSAKeyFields fields, int keyID) throws AkisException, CardException,
			UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public void writeBACKey(byte[] key, byte passportKeyProp, byte passportKeyId) throws AkisException, CardException,
			UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
    @Override
	public void deleteKey(int keyID) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
    
    @Override
	public void deleteKey(int keyType, byte keyID) throws AkisException, CardException,
			UnsupportedVersionException {
		final int private_rsa = 0x90;
		final int private_ec = 0xA0;
		final int secret_Key = 0x8A;
		final int secret_Key_replace = 0x8B;
		final int public_rsa = 0x91;
		// Only these five key type tags are accepted, and any other value throws before anything
		// is sent.
		if (keyType != private_rsa && keyType != private_ec
				&& keyType != secret_Key && keyType != secret_Key_replace
				&& keyType != public_rsa) {
			throw new RuntimeException(decodedStrings[2]);
		}
		final byte[] localBuffer = new byte[] { (byte) 0x80, 0x1e, 0x00, 0x00,
				0x03, (byte) 0xbf, 0x00, 0x00 };
		localBuffer[6] = (byte) keyType;
		localBuffer[7] = keyID;
		sendCommand(localBuffer);
	}
    
    @Override
	public void writePublicKey(RSAKey publicKey) throws AkisException, CardException, UnsupportedVersionException {
		// The BER-TLV info is cleared before the SDO headers are built from this key.
		publicKey.header.berTLVInfo = null;
        // The header without its flag set is written first, and then the header with it set. After
        // that come the 0x81 and 0x82 fields, and the 0x20 and 0x4C fields only when present.
        putDataSDO(publicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false));
		putDataSDO(publicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.N));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.E));
		if(publicKey.isCHRExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.CHR));
		if(publicKey.isCHAExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.CHA));
	}
	
    @Override
	public void updatePublicKey(RSAKey publicKey) throws AkisException, CardException, UnsupportedVersionException {
        // Reading the existing public key comes first, so a missing key fails before any update is
        // written.
        readPublicKey(publicKey.header.keyID);
		putDataSDO(publicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.N));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.E));
		if(publicKey.isCHRExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.CHR));
		if(publicKey.isCHAExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.CHA));
	}

	@Override
	public void updatePrivateKey(RSAKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		readPrivateKey(privateKey.header.keyID);
		// Same order as writePrivateKey, but the first header list (false) is left out. The
		// readPrivateKey call before this fails with a card error if the key does not exist.
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.P));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.Q));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.QInv));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.DP));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.DQ));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.N));
		
	}
	
	@Override
	public void writePrivateKey(RSAKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		// The BER-TLV info is cleared before the header lists are built. The false header list is
		// sent first, then the true one, then each component tag in a fixed order.
		privateKey.header.berTLVInfo = null;
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false));
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.P));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.Q));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.QInv));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.DP));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.DQ));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.N));
	}

	@Override
	public void updatePrivateKey(ECCKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		readPrivateKeyECC(privateKey.header.keyID);
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_Private));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_Characteristic));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_Modulus));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientA));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientB));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointX));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointY));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_BasepointOrder));
	}

	@Override
	public void writePrivateKey(ECCKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, false));
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_Private));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_Characteristic));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_Modulus));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientA));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientB));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointX));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointY));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_BasepointOrder));
	}

	@Override
	public void updateSymmetricKey(SymmetricKey symmetricKey) throws AkisException, CardException, UnsupportedVersionException {
		// The key is read back with its own type, 0x8B for 3DES and 0x8A otherwise, as SDOUpdate
		// writes it.
		readSymmetricKey(symmetricKey.header.keyID,
				symmetricKey.type == KeyType.SYMMETRIC_3DES ? (byte) 0x8B : (byte) 0x8A);
		putDataSDO(symmetricKey.CreateSDOHeaderList(true));
		putDataSDO(symmetricKey.SDOUpdate());
	}

	@Override
	public void writeSymmetricKey(SymmetricKey symmetricKey) throws AkisException, CardException, UnsupportedVersionException {
		putDataSDO(symmetricKey.CreateSDOHeaderList(false));
		putDataSDO(symmetricKey.CreateSDOHeaderList(true));
		putDataSDO(symmetricKey.SDOUpdate());
	}

	@Override
	public void writePIN(PIN pin) throws AkisException, CardException, UnsupportedVersionException {
		// As with the RSA private key, the BER-TLV info is cleared before the header lists are
		// built.
		pin.header.berTLVInfo = null;
		putDataSDO(pin.CreateSDOHeaderList(false));
		putDataSDO(pin.CreateSDOHeaderList(true));
		putDataSDO(pin.SDOUpdate());
	}

	@Override
	public RSAKey readPublicKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		
		byte[] readPublicKeyInfo = { (byte) 0x4D, // MS
				(byte) 0x06, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID  
				(byte) 0x02, // sub MS Len
				(byte) 0xA0, (byte) 0x80 }; // Tag
		byte[] readPublicKeyModulus = { (byte) 0x4D, // MS
				(byte) 0x09, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x05, // sub MS Len
				(byte) 0x7f, (byte) 0x49, // Tag
				(byte) 0x02, // Len
				(byte) 0x81, (byte) 0x80 }; // Tag
		byte[] readPublicKeyCert = { (byte) 0x4D, // MS
				(byte) 0x0A, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x06, // sub MS Len
				(byte) 0x7f, (byte) 0x49, // Tag
				(byte) 0x03, // Len
				(byte) 0x5F, (byte) 0x4C, // Tag
				(byte) 0x80 }; // Tag
		byte[] readPublicKeyCert2 = { (byte) 0x4D, // MS
				(byte) 0x0A, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x06, // sub MS Len
				(byte) 0x7f, (byte) 0x49, // Tag
				(byte) 0x03, // Len
				(byte) 0x5f, (byte) 0x20, // Tag
				(byte) 0x80 }; // Tag
		RSAKey key = new RSAKey();
		key.header.keyID = keyID;
		// Each GET DATA result is merged into the same key, in this order: header info, the two
		// modulus halves, then the two certificate-related tags.
		key.CreateKeyFromSDO(getDataSDO(readPublicKeyInfo));
		key.CreateKeyFromSDO(getDataSDO(readPublicKeyModulus));
		// get other part of the modulus as well and add
		readPublicKeyModulus[9] = (byte) 0x82;
		key.CreateKeyFromSDO(getDataSDO(readPublicKeyModulus));
		key.CreateKeyFromSDO(getDataSDO((readPublicKeyCert)));
		key.CreateKeyFromSDO(getDataSDO((readPublicKeyCert2)));
		return key;
	}

	@Override
	public RSAKey readPrivateKey(byte keyID)	throws AkisException, CardException, UnsupportedVersionException {
		RSAKey key = new RSAKey();
		key.header = readHeader(keyID, (byte)0x90);
		return key; 
	}

	@Override
	public ECCKey readPrivateKeyECC(byte keyID)	throws AkisException, CardException, UnsupportedVersionException {
		ECCKey key = new ECCKey();
		key.header = readHeader(keyID, (byte)0x91);
		return key; 
	}

	protected SDOHeader readHeader(byte keyID, byte keyType)	throws AkisException, CardException {
		byte[] readKeyInfo = {
				(byte) 0x4D, // MS
				(byte) 0x06, // MS Len (len(sub MS) + 4
				(byte) 0xBF, keyType, 	 // Tag
				keyID, // KeyID  
				(byte) 0x02, // sub MS Len
				(byte) 0xa0, (byte) 0x80}; // Tag
		SDOHeader header = new SDOHeader();
		header.keyID = keyID;
		header.CreateHeaderFromSDO(getDataSDO(readKeyInfo));
		return header;
	}
	
	@Override
	public SymmetricKey readSymmetricKey(byte keyID,	byte SymmetricKeyType)	throws AkisException, CardException, UnsupportedVersionException	{
		// Only the types 0x8A and 0x8B are accepted. Anything else raises an unchecked exception
		// instead of sending a command.
		if (!(SymmetricKeyType == (byte) 0x8B
				|| SymmetricKeyType == (byte) 0x8A))
			throw new RuntimeException( decodedStrings[23]);
		SymmetricKey key = new SymmetricKey();
		key.header = readHeader(keyID, SymmetricKeyType);
		return key;
	}

	@Override
	public PIN readPIN(byte pinID) throws AkisException, CardException,	UnsupportedVersionException {
		byte[] readPINInfo = {
				(byte) 0x4D, // MS
				(byte) 0x0B, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0x81, // Tag
				pinID, // KeyID  
				(byte) 0x07, // sub MS Len
				(byte) 0x7f, 0x41, // Tag
				0x04, // Len
				(byte) 0x80, 
				(byte) 0x80,
				(byte) 0x81,
				(byte) 0x80}; // Tag
		PIN pin = new PIN();
		// The header is read with the same tag 0x81 that the later GET DATA uses. Both calls must
		// succeed for a PIN to be returned.
		pin.header = readHeader(pinID, (byte) 0x81);
		pin.CreateKeyFromSDO(getDataSDO(readPINInfo));
		return pin;
	}

	@Override
	public void deactivateObject(int Type, byte objectID)	throws AkisException, CardException	{
		// Throws only when queryObject reports the object absent. Otherwise no command is sent.
		if (!queryObject(Type, objectID))
			throw new RuntimeException(decodedStrings[1]);
	}
	
	@Override
	public boolean queryObject(int Type, byte objectID) throws AkisException, CardException {
		boolean present = true;
		// GET DATA with an Le of zero that asks only for the object header. Type fills the second
		// tag byte, as the key type does in readHeader.
		byte[] readObjectInfo = {0x00, (byte) 0xCB,	(byte) 0x3F, (byte) 0xFF, 0x08, 
				(byte) 0x4D, (byte) 0x06, (byte) 0xBF, (byte) Type, objectID, (byte) 0x02, (byte) 0xA0, (byte) 0x80, 0x00};
		// Whether the object is present is taken only from the status word. The response data is
		// ignored.
		try {
			sendCommand(readObjectInfo);
		}
		catch(AkisException ex){
			// 0x6A88: referenced data not found, so the object is absent
			int dataNotFoundErrorCode = 27272;
			if(ex.mAkisErrorCode == dataNotFoundErrorCode)
			{
				return false;
			}
			// 0x6982: security status not satisfied, so the object exists but may not be read
			int securityStatusErrorCode = 27010;
			if(ex.mAkisErrorCode != securityStatusErrorCode)
			{
				throw ex;
			}
		}
		// Reached on success, or when the card reports the security status error.
		return present;
	}

	 /**
	  * Sends an SDO using PUT DATA with P1P2 = 3FFF (CLA 00, INS DB).
	  */
	 protected void putDataSDO(byte sdoData[])
	        throws AkisException, CardException
	    {
	        byte putSDOData[] = {
	            (byte)0, (byte)-37, (byte)63, (byte)-1
	        };
	        // Data longer than 196 bytes is split into 196-byte blocks, each sent as its own PUT
	        // DATA with a one-byte Lc. For example, 450 bytes go out as 196, 196 and 58.
	        if(sdoData.length > 196)
	        {
	            int bytesToSend = sdoData.length;
	            for(int bytesSent = 0; bytesToSend > 0; bytesSent += 196)
	            {
	                int nBytesToBeSent;
	                if(bytesToSend > 196)
	                    nBytesToBeSent = 196;
	                else
	                    nBytesToBeSent = bytesToSend;
	                byte putDataCommand[] = new byte[putSDOData.length + 1 + nBytesToBeSent];
	                System.arraycopy(putSDOData, 0, putDataCommand, 0, putSDOData.length);
	                putDataCommand[putSDOData.length] = (byte)nBytesToBeSent;
	                System.arraycopy(sdoData, bytesSent, putDataCommand, putSDOData.length + 1, nBytesToBeSent);
	                // command chaining: every block but the last sets bit 0x10 of CLA
	                if(bytesToSend > 196)
	                {
	                    putDataCommand[0] |= 16;
	                }
	                sendCommand(putDataCommand);
	                // This can go negative on the last block, which ends the loop. bytesSent
	                // advances by 196 in step with it.
	                bytesToSend -= 196;
	            }

	        } else
	        {
	        	byte putDataCommand[];
	            // Command layout: the four header bytes, then Lc as one byte holding the data
	            // length, then the data. sdoData must not exceed 196 bytes here, so the length
	            // fits in one byte.
	            putDataCommand = new byte[putSDOData.length + 1 + sdoData.length];
	            putDataCommand[putSDOData.length] = (byte)sdoData.length;
	            System.arraycopy(putSDOData, 0, putDataCommand, 0, putSDOData.length);
	            System.arraycopy(sdoData, 0, putDataCommand, putSDOData.length + 1, sdoData.length);
	            sendCommand(putDataCommand);
	        }
	    }

	    protected byte[] getDataSDO(byte listInfo[])
	        throws AkisException, CardException
	    {
	        // GET DATA with CLA 00, INS CB and P1P2 3FFF. Lc is the list length, which has to fit
	        // in one byte, and it is followed by an Le of zero.
	        byte getDataSDO[] = {
	            (byte)0, (byte)-53, (byte)63, (byte)-1, (byte)listInfo.length
	        };
	        byte command[] = new byte[getDataSDO.length + listInfo.length + 1];
	        int index = 0;
	        System.arraycopy(getDataSDO, 0, command, index, getDataSDO.length);
	        index += getDataSDO.length;
	        System.arraycopy(listInfo, 0, command, index, listInfo.length);
	        index += listInfo.length;
	        command[index] = 0;
	        ResponseAPDU response = sendCommand(command);
	        return response.getData();
	    }

	    @Override
	    public RSAKey genKeyPair(int modulusLength, byte publicExponent[], ARR arr, byte keyID)
	        throws AkisException, CardException
	    {
	        // Fixed 512-byte buffer for the tag prefix, the BER length and the response data. A
	        // response that needs more room than this makes arraycopy throw.
	        byte response[] = new byte[512];
	        byte mod0[] = new byte[modulusLength];
	        byte mod1[] = new byte[modulusLength / 2];
	        byte genKeyPairCommand[] = {
	            (byte)0, (byte)71, (byte)0, (byte)0, (byte)5, (byte)Tags.HeaderList, (byte)3, (byte)Tags.Key, (byte)Tags.AsymmPriKey, keyID, 
	            (byte)0
	        };
	        SDOHeader sdoHeader = new SDOHeader(keyID, null, 0, 0, 0, 0, arr, null, null);
	        RSAKey rsaKey = new RSAKey(sdoHeader, mod0, publicExponent, null, (byte)0);
	        // Template for the private key: five fields of half the modulus length, plus one of
	        // the full length. Before generating, the key headers are written for both the public
	        // and private objects, and the public template is written as well.
	        RSAKey privateKeyTemplate = new RSAKey(sdoHeader, mod1, mod1, mod1, mod1, mod1, mod0);
	        putDataSDO(rsaKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false));
	        putDataSDO(rsaKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
	        putDataSDO(rsaKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.E));
	        putDataSDO(privateKeyTemplate.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false));
	        putDataSDO(privateKeyTemplate.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));
	        ResponseAPDU responseAPDU = sendCommand(genKeyPairCommand);
	        // The raw response is wrapped as BF A0 keyID, then a BER length, then the data, so
	        // that CreateKeyFromSDO can parse it like a GET DATA public-key result.
	        byte lBer[] = Conversions.GetBerLen(responseAPDU.getData().length);
	        int responseLength = 0;
	        response[responseLength++] = (byte)Tags.Key;
	        response[responseLength++] = (byte)Tags.AsymmPubKey;
	        response[responseLength++] = keyID;
	        System.arraycopy(lBer, 0, response, responseLength, lBer.length);
	        responseLength += lBer.length;
	        System.arraycopy(responseAPDU.getData(), 0, response, responseLength, responseAPDU.getData().length);
	        responseLength += responseAPDU.getData().length;
	        byte tmp[] = new byte[responseLength];
	        System.arraycopy(response, 0, tmp, 0, responseLength);
	        rsaKey.CreateKeyFromSDO(tmp);
	        return rsaKey;
	    }

	    @Override
	    public ECCPoint genKeyPairECC(ECCParams eccParams, ARR arr, byte keyID)
	        throws AkisException, CardException
	    {
	        byte genKeyPairECCCommand[] = {
	            (byte)0, (byte)71, (byte)0, (byte)0, (byte)5, (byte)Tags.HeaderList, (byte)3, (byte)Tags.Key, (byte)Tags.AsymmPriKeyECC, keyID, 
	            (byte)0
	        };
	        SDOHeader sdoHeader = new SDOHeader(keyID, null, 0, 0, 0, 0, arr, null, null);
	        // Every coordinate and the private key are sized to the curve modulus length. For
	        // example, a 32-byte modulus gives 32-byte x and y.
	        int bLen = eccParams.getModulus().length;
	        byte privateKey[] = new byte[bLen];
	        ECCKey eccKey = new ECCKey(sdoHeader, privateKey, eccParams);
	        putDataSDO(eccKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, false));
	        putDataSDO(eccKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, true));
	        // The same tags as in writePrivateKey(ECCKey), but for ECC_Private, which is not sent.
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_Characteristic));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_Modulus));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientA));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientB));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointX));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointY));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_BasepointOrder));
	        ResponseAPDU response = sendCommand(genKeyPairECCCommand);
	        byte x[] = new byte[bLen];
	        byte y[] = new byte[bLen];
	        byte genKeyPairResponseData[] = Conversions.parseGenerateKeyPairResponse(response.getData());
	        // The parsed response holds x followed by y, each bLen bytes long. Shorter data makes
	        // arraycopy throw.
	        System.arraycopy(genKeyPairResponseData, 0, x, 0, bLen);
	        System.arraycopy(genKeyPairResponseData, bLen, y, 0, bLen);
	        return new ECCPoint(x, y);
	    }

	    @Override
	    public void activate(byte sdoData[])
	        throws AkisException, CardException, UnsupportedVersionException
	    {
	        throw new UnsupportedVersionException();
	    }

	    @Override
	    public void activate(byte sdoData[], ActivationType type)
	        throws AkisException, CardException, UnsupportedVersionException
	    {
	        throw new UnsupportedVersionException();
	    }

	    @Override
	    public void activate(byte sdoData[], byte certificate[])
	        throws CardException, UnsupportedVersionException
	    {
	        pso(pso_param.cer, certificate);
	        sendGeneralAuthenticate(sdoData, (byte)0);
	    }

	    @Override
	    public void activate(byte sdoData[], byte certificate[], ActivationType type)
	        throws CardException, UnsupportedVersionException
	    {
	        pso(pso_param.cer, certificate);
	        // Option 1 is used only for GEM activation. Every other type sends 0.
	        int option = 0;
	        if(type == ActivationType.GEM)
	            option = 1;
	        sendGeneralAuthenticate(sdoData, (byte)option);
	    }

	    @Override
	    public void verifyInit(byte initKeyHash[])
	        throws AkisException, CardException
	    {
	        // 5-byte header, a 32-byte hash and an Le of zero, for 38 bytes in total. initKeyHash
	        // must have at least 32 bytes.
	        byte verifyInitCommand[] = new byte[38];
	        byte verifyInitHeader[] = {
	            Byte.MIN_VALUE, (byte)2, (byte)-1, (byte)-1, (byte)32
	        };
	        System.arraycopy(verifyInitHeader, 0, verifyInitCommand, 0, verifyInitHeader.length);
	        System.arraycopy(initKeyHash, 0, verifyInitCommand, verifyInitHeader.length, 32);
	        verifyInitCommand[37] = 0;
	        sendCommand(verifyInitCommand);
	    }

	    @Override
	    public void verifyPerso(byte persoKeyHash[])
	        throws AkisException, CardException
	    {
	        // Same layout as verifyInit, but with INS 08.
	        byte verifyPersoCommand[] = new byte[38];
	        byte verifyPersoHeader[] = {
	            Byte.MIN_VALUE, (byte)8, (byte)-1, (byte)-1, (byte)32
	        };
	        System.arraycopy(verifyPersoHeader, 0, verifyPersoCommand, 0, verifyPersoHeader.length);
	        System.arraycopy(persoKeyHash, 0, verifyPersoCommand, verifyPersoHeader.length, 32);
	        verifyPersoCommand[37] = 0;
	        sendCommand(verifyPersoCommand);
	    }

	    @Override
	    public void putData(P1P2 p12, byte data[])
	        throws CardException
	    {
	        // Null and empty input are rejected before anything is sent. Lc is a single byte, so
	        // lengths above 255 wrap around.
	        if(p12 == null || data == null || data.length == 0)
	            throw new RuntimeException(decodedStrings[20]);
	        byte putDataCommand[] = null;
	        putDataCommand = new byte[5 + data.length];
	        byte putDataHeader[] = {
	            (byte)0, (byte)-38, p12.getp1(), p12.getp2()
	        };
	        System.arraycopy(putDataHeader, 0, putDataCommand, 0, putDataHeader.length);
	        putDataCommand[4] = (byte) data.length;
	        System.arraycopy(data, 0, putDataCommand, 5, data.length);
	        sendCommand(putDataCommand);
	    }

	@Override
	public byte[] getData(byte mode) throws AkisException, CardException
	{
        byte[] arrCmd = new byte[] { 0x00, (byte) 0xca, 0x01, 0x00, 0x00 };
        int le = 0;

        if (mode == GetDataModes.copyright){
        	le = 28;
        } else if (mode == GetDataModes.chip){
        	le = 2;
        } else if (mode == GetDataModes.atr){
        	le = 0x17;
        } else if (mode == GetDataModes.memory){
        	le = 0x07;
        } else if (mode == GetDataModes.cardType){
        	le = 0x01;
        } else if (mode == GetDataModes.cardLabel){
        	le = 0x20;
        } else if (mode == GetDataModes.romCheckSum){
        	le = 0x02;
        } else if (mode == GetDataModes.userInfo){
        	le = 0x10;
        } else if (mode == GetDataModes.versionInfo){
        	// The version block length depends on the chip maker, so the manufacturer must be
        	// known before this call.
        	if (manufacturer == Manufacturer.INF) {
        		le = 0x1F;
        	} else if (manufacturer == Manufacturer.NXP){
        		le = 0x18;
        	} else {
        		le = 0x1B;
        	}
        } else if (mode == GetDataModes.serialNumber){
        	le = 0x08;
        } else if (mode == GetDataModes.oaoaPublicKey){
        	// The cast keeps le as the signed value -121, yet the final byte cast still writes
        	// 0x87 into the command.
        	le = (byte) 0x87;
        } else if (mode == GetDataModes.company){
        	le = 0x10;
        } else if (mode == GetDataModes.applicationUnit){
        	le = 0x08;
        } else if (mode == GetDataModes.cardSerialNumber){
        	le = 0x08;
        } else if (mode == GetDataModes.currentDate){
        	le = 0x04;
        } else if (mode == GetDataModes.atrOptionalBytes){
        	le = 0x02;
        } else if (mode == GetDataModes.gemKeySeeds){
        	le = (byte) 80;
        }
        // The mode byte is P2, so each GetDataModes value selects the data object on the card.
        arrCmd[3] = mode;
        // Le is the last byte of the case-2 APDU; a mode not listed leaves it 0, which ISO 7816
        // reads as up to 256 bytes.
        arrCmd[(arrCmd.length) - 1] = (byte) le;
        return sendCommand(arrCmd).getData();
    }
	
    @Override
    public byte[] getSerial() throws AkisException, CardException {
    	// In the activation life cycle the serial is read with the proprietary 0x80 0x1B command
    	// instead of GET DATA.
    	if (getLifeCycle() == LifeCycle.ACTIVATION){
		
    		return getSerialByKartTest();
		}else{
			return getData(GetDataModes.serialNumber);
		}
    	
	}
    
    @Override
    public byte[] getSerialForActivation()
		throws AkisException, CardException {
		
    	return getSerialByKartTest();
	}

    @Override
    protected byte[] getSerialByKartTest()
		throws AkisException, CardException {
    	byte[] arrCmd = null;
    	// Le of 0x00 lets the card return up to 256 bytes of serial.
    	arrCmd = new byte[]{(byte) 0x80,0x1B, 0x00, 0x11,0x00};
		return sendCommand(arrCmd).getData();
	}

    @Override
    protected byte[] getSerialGetData() throws AkisException, CardException {
    	
		return getData(GetDataModes.serialNumber);
	}

    @Override
    protected byte[] getSerialGetDataForActivation() throws AkisException, CardException {
    	if (getLifeCycle() == LifeCycle.ACTIVATION){
		
    		return getSerialByKartTest();
		}else{
			return getData(GetDataModes.serialNumber);
		}
	}


    @Override
    public int getEmptyMemory() throws AkisException, CardException {
    	byte[] data = getData(GetDataModes.memory);
    	int returnValue = 0;
    	// The free size is the big-endian 24-bit value in bytes 4..6 of the memory block, e.g.
    	// 0x01 0x00 0x00 gives 65536.
    	if(data.length < 7) throw new RuntimeException(decodedStrings[11]);
    	
    	returnValue += 0xFF & data[4];
    	returnValue = returnValue << 8;
    	returnValue += 0xFF & data[5];
    	returnValue = returnValue << 8;
    	returnValue += 0xFF & data[6];
    	return returnValue;
    } 

    @Override
    public byte[] getFID(byte[] AID) throws AkisException, CardException {
    	this.selectMF();
    	// Tag 0x83 in the select reply carries the file identifier; the MF is selected first so
    	// the name lookup starts from the root.
    	byte[] fid = this.selectDFByName(AID).getTagValue((byte)0x83);
		if(fid == null) throw new RuntimeException(decodedStrings[0]);
    	return fid;
    }

    @Override
    public void format(byte[] encrypted_ba, boolean toInitialization) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }
    
	@Override
	public void format(byte[] arrMF) throws AkisException, CardException, UnsupportedVersionException {
    	byte arrMFFormatCommand[] = new byte[]{   
    			(byte) 0x80, 0x40, ( byte ) 0x00, (byte) 0x00, (byte) (0x18 & 0xFF), (byte)0x62, (byte)0x16, //64 - 18
    			(byte)0x82, (byte)0x01, (byte)0x38, (byte)0x83, (byte)0x02, (byte)0x3F, (byte)0x00, (byte)0x8A, (byte)0x01, (byte)0x05,
    			(byte)0xA1, (byte)0x0A, (byte)0xCB, (byte)0x03, (byte)0x2F, (byte)0x00, (byte)0x01,
    			(byte)0xCC, (byte)0x03, (byte)0x2F, (byte)0x00, (byte)0x01   			
                };

        // Indexes 21-22 and 26-27 are the two bytes after the 0x03 length in the CB and CC
        // objects, so the MF access rule is written into both the create-file and delete-file
        // conditions; arrMF must hold at least two bytes.
        arrMFFormatCommand [21] = arrMF [0];
        arrMFFormatCommand [22] = arrMF [1];
        arrMFFormatCommand [26] = arrMF [0];
        arrMFFormatCommand [27] = arrMF [1];
        
        sendCommand(arrMFFormatCommand);
    }

	@Override
	public void format(byte[] arrMF, byte recordNo)
			throws AkisException, CardException, UnsupportedVersionException {
		
		byte[] arrMFFormatCommand = new byte[] {   
					        (byte) 0x80, 0x40, (byte) 0x00, 0x00, 0x18, (byte) 0x62, 0x16,
					        (byte) 0x82, 0x01, 0x38, // File Descriptor Byte
					        (byte) 0x83, 0x02, 0x3F,
					        0x00, // FID (MF)
					        (byte) 0x8A, 0x01, 0x05, //Life Cycle Status Byte
					        (byte) 0xA1, 0x0A,
					        // Security attribute tag, length
					        (byte) 0xCB, 0x03, 0x2F, 0x00, 0x01, // Create File data object tag, length
					        (byte) 0xCC, 0x03, 0x2F, 0x00, 0x01 // Delete File data object tag, length
					        
		                };

        arrMFFormatCommand[21] = arrMF[0];
        arrMFFormatCommand[22] = arrMF[1];
        // Index 23 and 28 are the third byte of the CB and CC values, overwriting the default 0x01
        // with the caller's record number.
        arrMFFormatCommand[23] = recordNo;
        arrMFFormatCommand[26] = arrMF[0];
        arrMFFormatCommand[27] = arrMF[1];
        arrMFFormatCommand[28] = recordNo;
        
        sendCommand(arrMFFormatCommand);
	}
    
    @Override
    public void changePhaseToAdmin(byte[] adminPIN) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }

	@Override
	public void changePhaseToOperation() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}        
    
	@Override
	public void terminateCardUsage() throws AkisException, CardException {
		// The plain 4-byte case-1 APDU carries no data and no Le.
		byte[] arrCmd = new byte[]{(byte) 0x00, (byte) 0xFE, (byte) 0x00, 0x00};
		sendCommand(arrCmd);
		
	} 
	
    @Override
    public byte[] getChallenge(int len) throws AkisException,CardException, UnsupportedVersionException {
        
    	byte[] baChallenge = null;
        if (len>0){
        	baChallenge = new byte[ len ];
            int nGotChallengeSize = 0;
            byte[] arrGetChallengeCommand = new byte[] { 0x00, (byte)0x84, 0x00, 0x00, 0x00 };
            // Each round asks for at most MAX_LE_VALUE bytes and advances by what the card
            // actually returned; a request for 500 bytes goes as 196, 196, 108 if the card answers
            // in full.
            while (true) {
                if(len <= 0) break;
                int MAX_LE_VALUE = 0x00c4;
                // request at most MAX_LE_VALUE bytes per command
                if (len >= MAX_LE_VALUE) {
                    arrGetChallengeCommand [4] = (byte) MAX_LE_VALUE;
                } else {
                    arrGetChallengeCommand [4] = (byte)(len & 0xff );
                }          
                ResponseAPDU resp = sendCommand(arrGetChallengeCommand);
                
                // A reply longer than the bytes still wanted would overrun baChallenge and throw;
                // an empty reply leaves len unchanged and the loop repeats.
                System.arraycopy( resp.getData(), 0, baChallenge, nGotChallengeSize , resp.getData().length );
                nGotChallengeSize += resp.getData().length; 
                len -= resp.getData().length;
            }
        }

        // Null is returned when len is zero or negative.
        return baChallenge;        
    }

    @Override
    public void verify(byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }
    
	@Override
	public void verify(byte pinNo, byte[] pin, boolean isMF)
			throws AkisException, CardException, UnsupportedVersionException {
        byte[] arrVerifyCommand  = new byte[]{ 0x00, 0x20, 0x00, pinNo };
        // Setting bit 0x80 of P2 selects the PIN by its local (DF) reference rather than the
        // MF-level one; isMF true leaves pinNo unchanged.
        if(!isMF) arrVerifyCommand[3] |= 0x80; 
	    if(pin != null){
	    	// The new buffer is 4 header bytes, one Lc byte at index 4, then the PIN; the Lc byte
	    	// holds pin.length truncated to a byte, so a PIN over 255 bytes gets a wrong length.
	    	byte[] newCommand = new byte[arrVerifyCommand.length + pin.length + 1];
	    	System.arraycopy(arrVerifyCommand, 0, newCommand, 0, arrVerifyCommand.length);
	    	newCommand[4] = (byte) pin.length;
	    	System.arraycopy(pin, 0, newCommand, 5, pin.length);
	        sendCommand(newCommand);
	    } else {
	    	throw new RuntimeException(decodedStrings[32]);
	    }    	
	}
	
	@Override
	public void verifyWithPinPad(byte pinNo, boolean isMF) throws Exception {
		byte[] arrVerifyCommand  = new byte[]{(byte) 0x1E, 0x00, (byte) 0x82, 0x00, 0x00, 0x10, 0x06, 0x02, 0x01, 0x04, 0x09, 0x00, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x00, 0x20, 0x00, pinNo, 0x00 };
        
        // Index 22 is the P2 byte of the embedded VERIFY header (0x00 0x20 0x00 pinNo), so this
        // sets the same 0x80 local-reference bit as the plain verify.
        if(!isMF) arrVerifyCommand[22] |= 0x80;
       
        byte[] template = {  0x4d, 0x0a, (byte)0xbf, (byte)0x81, 0x01, 0x06, (byte)0xa0, 0x04, (byte)0x9b, (byte)0x80, (byte)0x9d, (byte)0x80  };
		
        byte[] response = getDataSDO(template);
        // The data object fetched here decides the two bytes at index 5 and 6 of the pinpad block;
        // when byte 8 of the reply is 0x01 they become 0x16 and 0x0C, otherwise 0x10 and 0x06
        // stay.
        if (response[8] == 0x01){
        	arrVerifyCommand[5] = 0x16;
            arrVerifyCommand[6] = 0x0C;
        }
        sendCommandWithControl(arrVerifyCommand);
	}  
        
    @Override
    public void logout() throws CardException, UnsupportedVersionException{
    	throw new UnsupportedVersionException();
    }
    
    @Override
    @Deprecated
	public void changeDFPIN(byte[] fid,byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void changeDFPUK(byte[] fid, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void changeMFPIN(byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}

    @Override
    public void changeMFPUK (byte[] mfPIN, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException
    {
    	throw new UnsupportedVersionException();
    }
       
    @Override
    public void changeDFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
    	changePIN(pinNo, oldPIN, newPIN, false);
    }  
    
    @Override
    public void changeMFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
    	changePIN(pinNo, oldPIN, newPIN, true);
    } 

	/**
	 * In OPERATION life cycle the card verifies the old PIN with CHANGE REFERENCE DATA (INS 0x24);
	 * in any other life cycle the old PIN is not used and only the new PIN is written as an SDO.
	 */
	protected void changePIN(byte pinNo, byte[] oldPIN, byte[] newPIN, boolean isMF) throws AkisException, CardException, UnsupportedVersionException{
		LifeCycle lifeCycle = getLifeCycle();
		if (lifeCycle == LifeCycle.OPERATION) {
			if (oldPIN == null || newPIN == null) {
				throw new RuntimeException(decodedStrings[3]);
			}

			byte[] cmd = new byte[5 + oldPIN.length + newPIN.length];
			// Lc is one byte, so oldPIN.length + newPIN.length above 255 is truncated by the cast
			// and no longer matches the data sent.
			byte[] header = new byte[] {0x00, 0x24, 0x00, pinNo, (byte) (oldPIN.length + newPIN.length)};
			// Setting bit 0x80 of P2 selects the PIN of the current DF rather than the MF PIN with
			// the same number.
			if (!isMF)
				header[3] |= (byte)0x80;

			int offset = 0;
			System.arraycopy(header, 0, cmd, offset, header.length);
			offset += header.length;
			System.arraycopy(oldPIN, 0, cmd, offset, oldPIN.length);
			offset += oldPIN.length;
			System.arraycopy(newPIN, 0, cmd, offset, newPIN.length);
			sendCommand(cmd);
		} else {
			if (newPIN == null) {
				throw new RuntimeException(decodedStrings[4]);
			}
			byte usedPinNo = pinNo;
			if(!isMF)
				usedPinNo = (byte)(usedPinNo | (byte)0x80);
			byte[] data = PIN.UpdatePIN(usedPinNo, newPIN);
			putDataSDO(data);
		}
	}

	@Override
	public void unlockDFPIN(byte[] fid,byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void unlockMFPIN(byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void unlockDFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		unlockPIN(pukNo, PUK, pinNo, newPIN, false);
	}

	@Override
	public void unlockMFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		unlockPIN(pukNo, PUK, pinNo, newPIN, true);
	}

	/**
	 * RESET RETRY COUNTER (INS 0x2C): if PUK is given it is verified first, so a wrong PUK fails
	 * before the reset is sent. P1 0x02 resets and sets newPIN; P1 0x03 only resets the counter
	 * and sends a 4-byte case 1 command.
	 */
	protected void unlockPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN, boolean isMF) throws AkisException, CardException,
			UnsupportedVersionException {
		byte[] cmd = null;
		byte[] header = new byte[] {0x00, 0x2C, 0x00, pinNo};
		if (PUK != null)
			verify(pukNo, PUK, isMF);
		
		if (!isMF)
			header[3] |= (byte)0x80;
		
		if (newPIN != null) {
			header[2] = 0x02;
			cmd = new byte[5+newPIN.length];
			cmd[4] = (byte)newPIN.length;
			int offset = 0;
			System.arraycopy(header, 0, cmd, offset, header.length);
			// Skips the Lc byte that was already written at index 4.
			offset += header.length + 1; // 1 is for data length
			System.arraycopy(newPIN, 0, cmd, offset, newPIN.length);
		}
		else {
			header[2] = 0x03;
			cmd = header;
		}
		
		sendCommand(cmd);
	}

	/**
	 * data must be exactly 40 bytes: a shorter array leaves trailing zero bytes inside the fixed
	 * Lc of 0x28, and a longer one overflows the 46-byte buffer.
	 */
	public byte[] mutualAuthenticate(byte[] data) throws AkisException, CardException {
		// Cls, Ins, P1, P2 and Lc for mutual authenticate command
		byte[] header = new byte[] { 0x00, (byte) 0x82, 0x00, 0x00, 0x28 };
		byte[] command = new byte[5 + 40 + 1];
		// The last byte is Le, requesting 40 response bytes; it is written before the header and
		// data copies, which never reach it.
		command[command.length-1] = 40;
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(data, 0, command, header.length, data.length);
		ResponseAPDU response = sendCommand(command);
		return response.getData();
	}

	/**
	 * The MSE SET for the key and algorithm must be sent before the command, since the card signs
	 * with the environment it set up.
	 */
	@Override
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x88, 0x00, 0x00, 0x10};

		if (data.length != 16)
			throw new RuntimeException(decodedStrings[15]);

		byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyIFD, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
		// P1 0x41 with CRT tag 0xA4 sets the authentication template for internal authentication;
		// external authentication below uses P1 0x81.
		mseSet((byte)0x41, (byte)0xA4, mseData);

		byte[] command = new byte[5 + 16+ 1];
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(data, 0, command, header.length, data.length);
		// Le 0x00 asks for up to 256 response bytes.
		command[command.length-1] = 0;
		ResponseAPDU response = sendCommand(command);

		return response.getData();

	}

	@Override
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x88, 0x00, 0x00, 0x10};

		if (data.length != 16)
			throw new RuntimeException(decodedStrings[25]);

		byte[] mseData = generateMseData(signAlg, hashAlg, null, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_CDS);
		mseSet((byte)0x41, (byte)0xA4, mseData);

		byte[] command = new byte[5 + 16+ 1];
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(data, 0, command, header.length, data.length);
		command[command.length-1] = 0;
		ResponseAPDU response = sendCommand(command);

		return response.getData();

	}

	/**
	 * Data longer than 196 bytes is sent with command chaining; only the last command in the chain
	 * is sent without the chaining bit.
	 */
	@Override
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x82, 0x00, 0x00};
		byte[] command;

		byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyIFD, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
		mseSet((byte)0x81, (byte)0xA4, mseData);

		int maxDataLen = 196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			// Worked example: 400 bytes go out as chunks of 196, 196 and 8; the first two carry
			// the 0x10 chaining bit in CLA and the last does not.
			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(data, offset,
						command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				sendCommand(command);

				// length is reduced by the full maxDataLen, not chunkSize; on the last pass it may
				// go negative, which also ends the loop.
				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			sendCommand(command);

		}
	}

	/**
	 * Same chained EXTERNAL AUTHENTICATE as above, but no MSE SET is sent, so the card uses
	 * whatever security environment is already active; the algorithm and key parameters are not
	 * used.
	 */
	@Override
	public void externalAuthenticatePure(Algorithm signAlg,
			Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC,
			byte[] data) throws Exception {

		byte cla_byte = 0x00;
		byte ins_byte = (byte)0x82; // external auth
		byte p1_byte = 0x00;
		byte p2_byte = 0x00;

		byte[] header = new byte[] {cla_byte, ins_byte, p1_byte, p2_byte};
		byte[] command;

		int maxDataLen = 196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(	data, offset,
							command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				sendCommand(command);

				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			sendCommand(command);
		}
	}

	@Override
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyRole, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x82, 0x00, 0x00};
		byte[] command;

		byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyRole, (byte)0, AuthenticationType.ROLE_AUTH_SM);
		mseSet((byte)0x81, (byte)0xA4, mseData);


		int maxDataLen =  196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(data, offset,
						command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				sendCommand(command);

				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			sendCommand(command);
		}
	}

	/**
	 * The 8-byte challenge fetched after MSE SET must come before the signed data, because the
	 * signature the card checks covers that challenge. Only the response of the last chained
	 * command is returned.
	 */
	@Override
	public byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x82, 0x00, 0x00};
		byte[] command;

		byte[] mseData = generateMseData(signAlg, hashAlg, null, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS);
		mseSet((byte)0x81, (byte)0xA4, mseData);

		getChallenge(8);

		ResponseAPDU response=null;


		int maxDataLen = 196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(data, offset,
						command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				response = sendCommand(command);

				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			response = sendCommand(command);
		}
		return response.getData();
	}

	/**
	 * Builds the MSE data: tag 0x80 algorithm reference (always), then tag 0x84 private key
	 * reference if privateKeyICC is nonzero, then tag 0x83 with a 12-byte public key reference if
	 * one is given.
	 */
	@Override
	public byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, AuthenticationType authType) {
		byte[] algorithmReference = new byte[] {(byte)0x80, (byte)0x01, 0x00};
		byte[] publicKeyReference = new byte[14];
		publicKeyReference[0] = (byte)0x83;
		publicKeyReference[1] = (byte)0x0C;
		byte[] privateKeyReference = new byte[] {(byte)0x84, (byte)0x01, 0x00};

		int index = 0;
		
		if (publicKeyIFD != null) {
			// The public key reference must be exactly 12 bytes, matching the 0x0C length already
			// written into publicKeyReference.
			if (publicKeyIFD.length != 12)
				throw new RuntimeException(decodedStrings[13]);
		}
		
		byte sigAlgo = 0;
		
		// Only ISO 9796-2 scheme 1 is accepted; the hash picks the low nibble of the algorithm
		// reference.
		if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_1)) {
			sigAlgo = 0x09;
		} else if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_256)) {
			sigAlgo = 0x0a;
		} else if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_384)) {
			sigAlgo = 0x08;
		} else if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_512)) {
			sigAlgo = 0x0b;
		} else {
			throw new RuntimeException(decodedStrings[14]);
		}

		// The high nibble encodes the authentication type; for example SHA-256 with
		// ASYM_DEVICE_AUTH_SM gives 0x0A | 0xE0 = 0xEA. Any other type leaves the reference byte
		// at 0.
		if (authType == AuthenticationType.ASYM_DEVICE_AUTH_SM)
			algorithmReference[2] = (byte) (sigAlgo | 0xE0);
		else if (authType == AuthenticationType.ROLE_AUTH_SM)
			algorithmReference[2] = (byte) (sigAlgo | 0x60);
		else if (authType == AuthenticationType.ASYM_DEVICE_AUTH_CDS)
			algorithmReference[2] = (byte) (sigAlgo | 0xD0);
		else if (authType == AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS)
			algorithmReference[2] = (byte) (sigAlgo | 0xF0);
		
		byte[] mseData = new byte[20];
		System.arraycopy(algorithmReference, 0, mseData, 0, 3); // tag 0x80, length, algorithm reference
		index = 3;
		
		// Key reference 0 means no 0x84 object is added at all.
		if (privateKeyICC != 0) {
			privateKeyReference[2] = privateKeyICC;
			System.arraycopy(privateKeyReference, 0, mseData, index, 3);
			index += 3;
		}
		
		if (publicKeyIFD != null) {
			System.arraycopy(publicKeyIFD, 0, publicKeyReference, 2, 12);
			System.arraycopy(publicKeyReference, 0, mseData, index, 14);
			index += 14;
		}
		
		byte[] finalMseData = new byte[index];
		// Only the first index bytes are returned, so the result is 3, 6, 17 or 20 bytes depending
		// on which optional objects were added.
		System.arraycopy(mseData, 0, finalMseData, 0, index);
		return finalMseData;
	}

    @Override
    public void mse(byte keyID)
            throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void mseSet(byte P1, byte P2, byte[] data)
            throws AkisException, CardException, UnsupportedVersionException {

        //packHeader
        byte[] header = null;
        header = new byte[5];
        header[0] = (byte)0x00;
        header[1] = (byte)0x22;
        header[2] = P1;
        header[3] = P2;

        byte[] command = header;

        byte[] fullCommand = new byte[command.length+data.length];
        System.arraycopy(command,0,fullCommand,0,command.length);
        // This overwrites the fifth header byte with Lc. Lc is a single byte, so it matches the
        // body only when data is at most 255 bytes long.
        fullCommand[command.length-1] = (byte)data.length;
        System.arraycopy(data,0,fullCommand,command.length,data.length);

        sendCommand(fullCommand);
    }

    @Override
    public byte[] pso(P1P2 psoMode, byte[] data)
            throws AkisException, CardException, UnsupportedVersionException {

        //packHeader
        byte[] header = null;
        header = new byte[4];
        header[0] = (byte)0x00;
        header[1] = (byte)0x2a;
        header[2] = psoMode.getp1();
        header[3] = psoMode.getp2();

        byte[] command = header;

        // With no data, the command is the header plus one Le byte of 0 and has no Lc or body.
        if(data == null) {

            byte[] fullCommand = new byte[command.length+1];
            System.arraycopy(command,0,fullCommand,0,command.length);
            fullCommand[fullCommand.length-1] = 0;

            ResponseAPDU resp = sendCommand(fullCommand);
            return resp.getData();
        }

        ResponseAPDU resp = null;

        int len = data.length;

        // Data longer than 196 bytes is sent in chained blocks
        if (len > 196){

            do {

                int readLen;
                if(len > 196)
                    readLen = 196;
                else
                    readLen = len;

                byte[] fullCommand = new byte[command.length+readLen+2];

                System.arraycopy(command,0,fullCommand,0,command.length);
                fullCommand[command.length] = (byte)readLen;
                // The offset data.length-len is the start of the part not yet sent, so blocks go
                // out in order without overlap.
                System.arraycopy(data,data.length-len,fullCommand,command.length+1,readLen);
                fullCommand[fullCommand.length-1] = 0;
                // command chaining bit on every block but the last
                if(len > 196)
                    fullCommand[0] = (byte)(fullCommand[0] | 0x10);

                // Only the last block's response is kept. Earlier responses are overwritten, so
                // the returned data comes from the final block.
                resp = sendCommand(fullCommand);

                len -= readLen;

            }while(len > 0);
        } else {

            byte[] fullCommand = new byte[command.length+data.length+2];

            // Lc goes in before the header is copied. That is fine because the copy writes only
            // indices 0 to 3.
            fullCommand[command.length] = (byte)len;
            System.arraycopy(command,0,fullCommand,0,command.length);
            System.arraycopy(data,0,fullCommand,command.length+1,data.length);
            // The trailing 0 is Le, so every sent block ends with Le 0.
            fullCommand[fullCommand.length-1] = 0;

            resp = sendCommand(fullCommand);
        }

        return resp.getData();

    }

    @Override
    public byte[] sign(byte[] data, byte keyID)
            throws AkisException, CardException, UnsupportedVersionException{

        throw new UnsupportedVersionException();
    }

    @Override
    public byte[] sign(Algorithm signAlg, Algorithm hashAlg,
                       byte keyID, byte[] data)
            throws AkisException,CardException, UnsupportedVersionException{

        // The template is 80 01 <mInfo> 84 01 <keyID>, and bytes 2 and 5 are filled in below.
        byte[] tag = new byte[]{(byte)0x80,(byte)0x01,0x00,(byte)0x84,0x01,0x00};
        byte mInfo = 0;

        if(signAlg == Algorithm.PKCS_1_5) mInfo = (byte) 0x82;
        else if(signAlg == Algorithm.PKCS_PSS) mInfo = (byte) 0x81;
        else if(signAlg == Algorithm.ECC) mInfo = (byte) 0x83;
        else throw new RuntimeException(decodedStrings[19]);

        // The hash bits are ORed onto the algorithm byte. For example, PKCS_PSS with SHA_256 gives
        // 0x81|0x10 = 0x91.
        if(hashAlg == Algorithm.SHA_1) mInfo |= (byte) 0x08;
        else if(hashAlg == Algorithm.SHA_256) mInfo |= (byte) 0x10;
        else if(hashAlg == Algorithm.SHA_384) mInfo |= (byte) 0x18;
        else if(hashAlg == Algorithm.SHA_512) mInfo |= (byte) 0x20;
        else throw new RuntimeException(decodedStrings[18]);

        tag[2] = mInfo;
        tag[5] = keyID;

        // The security environment must be set before the PSO that uses it.
        mseSet((byte)0x41,(byte)0xb6, tag);

        return pso(pso_param.cds,data);

    }

    @Override
    public byte[] decrypt(Algorithm decAlg, Algorithm hashAlg,
                          byte keyID, byte[] data)
            throws  AkisException, CardException, UnsupportedVersionException{

        byte[] tag = new byte[] {(byte)0x80,(byte)0x01,0x00,(byte)0x84,0x01,keyID};
        byte mInfo = 0;

        if(decAlg == Algorithm.OAEP) mInfo = (byte) 0xC0;
        else if(decAlg == Algorithm.PKCS_1_5) mInfo = (byte) 0xA0;
        else throw new RuntimeException(decodedStrings[16]);

        if(hashAlg == Algorithm.SHA_1) mInfo |= (byte) 0x04;
        else if(hashAlg == Algorithm.SHA_256) mInfo |= (byte) 0x08;
        else if(hashAlg == Algorithm.SHA_384) mInfo |= (byte) 0x00;
        else if(hashAlg == Algorithm.SHA_512) mInfo |= (byte) 0x0C;
        else throw new RuntimeException(decodedStrings[17]);

        tag[2] = mInfo;
        mseSet((byte)(0x41),(byte)0xb8,tag);

        return pso(pso_param.dec,data);

    }

    @Override
    public byte[] symmetricOperation(Algorithm alg, byte keyID,
                                     byte[] data, boolean encryption)
            throws AkisException, CardException, UnsupportedVersionException{

        byte[] tag = new byte[] {(byte)0x80,(byte)0x01,0x00,(byte)0x83,0x01,keyID};
        byte mInfo = 0;

        if(alg == Algorithm.AES_CBC) mInfo = (byte) 0x0A;
        else if(alg == Algorithm.AES_ECB) mInfo = (byte) 0x06;
        else if(alg == Algorithm.DES3_CBC) mInfo = (byte) 0x09;
        else if(alg == Algorithm.DES3_ECB) mInfo = (byte) 0x05;
        else throw new RuntimeException(decodedStrings[28]);

        // The direction bit is ORed onto the mode. For example, AES_CBC gives 0x1A for encryption
        // and 0x8A for decryption.
        if(encryption){
            mInfo = (byte)(mInfo|0x10);
        }else{
            mInfo = (byte)(mInfo|0x80);
        }

        tag[2] = mInfo;

        // Encryption uses P1 0x81 with the enc PSO. Decryption uses P1 0x41 with the dec PSO.
        if(encryption){
            mseSet((byte)0x81,(byte)0xb8,tag);
            return pso(pso_param.enc,data);
        }else {
            mseSet((byte)0x41,(byte)0xb8,tag);
            return pso(pso_param.dec,data);
        }
    }

    @Override
    public byte[] cryptographicChecksum(Algorithm alg, byte keyID,
                                        byte[] data)
            throws AkisException, CardException, UnsupportedVersionException{

        byte[] tag = new byte[] {(byte)0x80,(byte)0x01,0x00,(byte)0x83,0x01,keyID};
        byte mInfo = 0;

        if(alg == Algorithm.AES_Mac) mInfo = (byte) 0x12;
        else if(alg == Algorithm.AES_CMac) mInfo = (byte) 0x42;
        else if(alg == Algorithm.DES3_Mac) mInfo = (byte) 0x11;
        else if(alg == Algorithm.DES3_RetailMac) mInfo = (byte) 0x21;
        else if(alg == Algorithm.DES3_CMac) mInfo = (byte) 0x41;
        else throw new RuntimeException(decodedStrings[21]);

        tag[2] = mInfo;
        mseSet((byte)0x41,(byte)0xb4,tag);

        return pso(pso_param.ccc,data);

    }

    @Override
    public byte[] hash(Algorithm alg, byte[] data)
            throws AkisException, CardException, UnsupportedVersionException{
        byte[] tag = new byte[] {(byte)0x80,(byte)0x01,0x00};
        byte mInfo = 0;

        if(alg == Algorithm.SHA_1) mInfo = (byte) 0x01;
        else if(alg == Algorithm.SHA_256) mInfo = (byte) 0x02;
        else if(alg == Algorithm.SHA_384) mInfo = (byte) 0x04;
        else if(alg == Algorithm.SHA_512) mInfo = (byte) 0x08;
        else throw new RuntimeException(decodedStrings[6]);

        tag[2] = mInfo;
        mseSet((byte)0x41,(byte)0xaa,tag);

        return pso(pso_param.hash,data);

    }

    @Override
    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg,
                                  byte[] cvCert)
            throws AkisException, CardException, UnsupportedVersionException{
        // This one-byte key reference takes the short path in VerifyCertificate. The public
        // four-argument overload accepts only 12-byte references, so this overload is the only way
        // to reach the short path.
        byte[] keyRef = new byte[] {0x01};
        VerifyCertificate(signAlg, hashAlg, keyRef, cvCert);

    }

    @Override
    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg,
                                  byte[] keyref, byte[] cvCert)
            throws AkisException, CardException, UnsupportedVersionException{
        // A 12-byte reference is required because VerifyCertificate copies exactly 12 bytes after
        // a 5-byte prefix.
        if(keyref.length != 12)
            throw new RuntimeException(decodedStrings[24]);

        VerifyCertificate(signAlg, hashAlg, keyref, cvCert);

    }

    /**
     * mInfo is always 0x45, and the CV certificate's own response data is discarded.
     */
    protected void VerifyCertificate(Algorithm signAlg, Algorithm hashAlg,
                                     byte[] keyref, byte[] cvCert)
            throws AkisException, CardException, UnsupportedVersionException  {

        byte[] tag = new byte[] {(byte)0x80,(byte)0x01,0x00,(byte)0x83,0x01,0x00};
        byte mInfo = 0;

        mInfo = (byte) 0x45;
        tag[2] = mInfo;

        // For a one-byte reference, the tag is 80 01 45 83 01 <keyref[0]>. It is copied into a new
        // 6-byte array of the same length.
        if(keyref.length == 1){
            tag[5] = keyref[0];
            byte[] tmp = new byte[6];
            System.arraycopy(tag,0,tmp,0,6);
            tag = tmp;
            mseSet((byte)0x81, (byte) 0xb6, tag);
            pso(pso_param.cer,cvCert);
            return;
        }
        // The length byte 0x0C equals 12, the key reference length, so the tag becomes 80 01 45 83
        // 0C followed by 12 reference bytes, 17 in all.
        tag[4] = 0x0c;
        byte[] tmp = new byte[17];
        // Only the first 5 template bytes are kept, because the single-byte key slot at index 5 is
        // replaced by the 12-byte reference.
        System.arraycopy(tag,0,tmp,0,5);
        System.arraycopy(keyref,0,tmp,5,12);
        tag = tmp;

        mseSet((byte)0x81, (byte) 0xb6, tag);
        pso(pso_param.cer,cvCert);

    }

    @Override
    public long[] getMechanisms() {
        // mechanism type identifiers supported by this card version
        return new long[]{13L, 1L, 9L, 544L, 592L};
    }

	@Override
	public void activateSecureMsgingDeviceAuth(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws CardException, UnsupportedVersionException {
		generateSecureMessagingKey(KICC,RICC,KIFD,RIFD);	
		isSecureMessagingActive = true;

	}
	
	@Override
	public void deactivateSecureMsging() throws CardException, UnsupportedVersionException {
		// Keys and counter are zeroed so no material from the ended session stays in memory.
		isSecureMessagingActive = false;
		
		for(int i=0; i<K_SM_ENC.length; i++)
			K_SM_ENC[i] = K_SM_MAC[i] = 0;
		for(int i=0; i<SSC.length; i++)
			SSC[i] = 0;
	}
	
	/**
	 * Calculates K_SM_ENC, K_SM_MAC and SSC
	 */
	protected void generateSecureMessagingKey(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws AkisException, CardException, UnsupportedVersionException{
		byte xoredKey[] = new byte[32];
	
		// Both key halves must be at least 32 bytes; their XOR is the shared secret seed.
		for (int i =0 ; i < 32; i++)
			xoredKey[i] = (byte)(KIFD[i] ^ KICC[i]);
				
		// The big-endian counter 1 derives the encryption key and 2 the MAC key from the same
		// seed.
		byte[] counter =  new byte[]{0,0,0,1};
		//hash input is xoredKey followed by counter
		byte[] hashInput = new byte[xoredKey.length + counter.length];
		System.arraycopy(xoredKey, 0, hashInput, 0, xoredKey.length);
		System.arraycopy(counter, 0, hashInput, xoredKey.length, counter.length);
		K_SM_ENC = Crypto.computeHashValue(hashInput, decodedStrings[10]);
		
		counter[3] = 2;		
		System.arraycopy(xoredKey, 0, hashInput, 0, xoredKey.length);
		System.arraycopy(counter, 0, hashInput, xoredKey.length, counter.length);
		K_SM_MAC = Crypto.computeHashValue(hashInput, decodedStrings[9]);
		
		// SSC is the two 8-byte nonces concatenated, ICC first, and starts each session from
		// there.
		SSC = new byte[16];
		System.arraycopy(RICC, 0, SSC, 0, 8);
		System.arraycopy(RIFD, 0, SSC, 8, 8);	
	}
	
	@Override
	protected void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException {
		//Nothing to do here
	}
	
	@Override
	protected void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	protected void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate)  throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	protected byte[] exchangeChallenge(byte[] encryptedRandomNumber) throws AkisException, CardException{
		return sendGeneralAuthenticate(encryptedRandomNumber, (byte)0);
	}

	private byte[] sendGeneralAuthenticate(byte data[], byte p2) throws AkisException, CardException{
		ResponseAPDU response = null;
		byte[] APDU = new byte[] { (byte) 0x80, (byte) 0x86, 0, 0};
		APDU[3] = p2;

		int numberOfBytesLeft = data.length;

		// 0xf8 bytes is the largest chunk per APDU; longer data goes out in chained commands.
		if(numberOfBytesLeft > 0xf8){
			int offset = 0;

			while(numberOfBytesLeft > 0){
				int numberOfBytesSent;
				if(numberOfBytesLeft > 0xf8){
					numberOfBytesSent = 0xf8;
				}
				else
					numberOfBytesSent = numberOfBytesLeft;
				
				byte optimaleCommand[] = new byte[APDU.length + 1 + numberOfBytesSent];
				System.arraycopy(APDU, 0, optimaleCommand, 0, APDU.length);
				optimaleCommand[APDU.length] = (byte)numberOfBytesSent;
				System.arraycopy(data, offset, optimaleCommand, APDU.length + 1, numberOfBytesSent);
				
				//command chaining for all but the last block
				if(numberOfBytesLeft > 0xf8)
					optimaleCommand[0] = (byte)(optimaleCommand[0] | 0x10);

				response = sendCommand(optimaleCommand);	
							
				numberOfBytesLeft -= numberOfBytesSent;
				offset += numberOfBytesSent;
			}
		}
		else{
			byte optimaleCommand[] = new byte[APDU.length + 1 + numberOfBytesLeft];
			optimaleCommand[APDU.length] = (byte)numberOfBytesLeft;
			
			System.arraycopy(APDU, 0, optimaleCommand, 0, APDU.length);
			System.arraycopy(data, 0, optimaleCommand, APDU.length + 1, numberOfBytesLeft);			
			
     		response = sendCommand(optimaleCommand);		
		}

		// Only the last response is returned; intermediate chained replies are ignored.
		return response.getData();
	}

	@Override
	protected byte[] createEncryptedCommand(byte[] command) throws AkisException{
		//do we have DOB87 and how long
		int dob87Len = 0;
		if(command.length > 5){
			int Le = command[4] & 0xFF;
					
			// Encrypted length is Le padded up to the next multiple of 16 plus the 01 indicator
			// byte; at 0x100 and above the BER length takes two extra bytes, at 0x80 and above
			// one. Example: Le 20 gives 32+1=33, header 3, dob87Len 35.
			if(16 - Le % 16 + Le + 1 >= 0x100){
				dob87Len = 16 - Le % 16 + Le + 5;				
			}
			else if(16 - Le % 16 + Le + 1 >= 0x80){
				dob87Len = 16 - Le % 16 + Le + 4;
			}
			else{
				dob87Len = 16 - Le % 16 + Le + 3;
			}
		}

		//do we have DOB97 and how long
		int dob97Len = 0;
		// DOB97 is added only for a header-only command or one whose length ends with a single
		// trailing Le byte after the data.
		if(command.length >= 5){
			if(command.length==5)
				dob97Len = 3;
			else if(command.length==(5+(command[4] & 0xFF) + 1))
				dob97Len = 3;
		}
		
		//do we have DOB8E and how long
		boolean ProtectLe = true;
		int dob8ELen = 18;

		byte[] padedCommand = new byte[5 + dob87Len + dob97Len + (ProtectLe ? (dob8ELen + 1) : 0)];
			
			byte[] dob87 = null;
			byte[] dob97 = null;
			int copyIndex = 0;
			
			//Calculate CLA
			padedCommand[0] = (byte)(command[0] | 0x0C);
			copyIndex++;
			
			//Copy INS and P1-P2
			System.arraycopy(command, 1, padedCommand, copyIndex, 3);
			copyIndex += 3;
			
			//Lc placeholder
			padedCommand[copyIndex++] = (byte)(0x00);			
			
			//Incerement SSC
			incrementSSC();
			
			//prepare DOB87
			if(dob87Len > 0){
				dob87 = createDataBlock87(command);			
				//Copy dob87 to padded command
				System.arraycopy(dob87, 0, padedCommand, copyIndex, dob87Len);	
				copyIndex += dob87Len;
			}
			
			//prepare DOB97
			if(dob97Len > 0){
				dob97 = createDataBlock97(command);		
				//Copy dob97 to padded command
				System.arraycopy(dob97, 0, padedCommand, copyIndex, dob97Len);	
				copyIndex += dob97Len;
			}
			
			//prepare DOB8E
			//Copy dob8e to padded command
			byte[] headerToPad = new byte[4];
			System.arraycopy(padedCommand, 0, headerToPad, 0, 4);
			
			// The MAC covers the first four header bytes padded to a 16-byte block, so Lc is
			// excluded.
			byte[] paddedHeader = Crypto.padData(headerToPad,16);
			
			if(dob8ELen > 0){
				byte[] dob8e = createDataBlock8E(paddedHeader, dob87, dob97);	
				System.arraycopy(dob8e, 0, padedCommand, copyIndex, dob8ELen);	
				copyIndex += dob8ELen;
			}
			
			//Set Lc
			padedCommand[4] = (byte)(dob87Len + dob97Len + dob8ELen);
			//Set Le
			padedCommand[padedCommand.length -1] = 0x00;
			
		return padedCommand;
	}
	
	protected byte[] createDataBlock87(byte command[]) throws AkisException{		
		//cut header
		byte[] CDBytes = new byte[command[4] & 0xFF];
		System.arraycopy(command, 5, CDBytes, 0, CDBytes.length);
		
		//pad data
		byte[] paddedCDBytes = Crypto.padData(CDBytes, 16);
		
		//encrypt data
		byte[] iv = Crypto.aes(K_SM_ENC, SSC, true);
		byte[] paddedEncryptedCDBytes = Crypto.aesCBC(K_SM_ENC, iv, paddedCDBytes, true);	
		
		//prepare data block
		byte headerSize;
		// BER length form depends on padded ciphertext length: two bytes after 0x82 from 0x100,
		// one after 0x81 from 0x80, otherwise a single byte.
		if(paddedEncryptedCDBytes.length >= 0x100){
			headerSize = 5;
		}
		else if(paddedEncryptedCDBytes.length >= 0x80){
			headerSize = 4;
		}
		else{
			headerSize = 3;
		}
		
		byte[] DOB87 = new byte[paddedEncryptedCDBytes.length + headerSize];
		
		//copy padded cd bytes to apdu
		System.arraycopy(paddedEncryptedCDBytes, 0, DOB87, headerSize, paddedEncryptedCDBytes.length);	
		DOB87[0] = (byte)0x87;
		
		//set cd length
		byte[] DOBLen = Conversions.GetBerLen(paddedEncryptedCDBytes.length + 1);
		System.arraycopy(DOBLen, 0, DOB87, 1, DOBLen.length);
		// Padding-content indicator 01 sits right after the length bytes, before the ciphertext at
		// headerSize.
		DOB87[DOBLen.length + 1] = 1;
		return DOB87;
	}
	
	protected byte[] createDataBlock97(byte command[]) throws AkisException{
		//set Le value
		byte[] DOB97 = new byte[3];
		DOB97[0] = (byte)0x97;
		DOB97[1] = 1;
		DOB97[2] = command[command.length-1];
		
		return DOB97;	
	}	
	
	protected byte[] createDataBlock8E(byte paddedHeader[], byte DOB87[], byte DOB97[]) throws AkisException	{	
		int desLength = paddedHeader.length + (DOB87 == null ? 0 : DOB87.length) + (DOB97 == null ? 0 : DOB97.length);
		
		//prepare desired command for integrity
		byte[] temp = new byte[desLength];
		int copyIndex = 0;
		
		System.arraycopy(paddedHeader, 0, temp, copyIndex, paddedHeader.length);
		copyIndex += paddedHeader.length;
		if(DOB87 != null){
			System.arraycopy(DOB87, 0, temp, copyIndex, DOB87.length);
			copyIndex += DOB87.length;
			}
		if(DOB97 != null){
			System.arraycopy(DOB97, 0, temp, copyIndex, DOB97.length);
			copyIndex += DOB97.length;				
		}
		
		//calculate integrity
		byte[] tempSSC = new byte[SSC.length + temp.length];
		System.arraycopy(SSC, 0, tempSSC, 0, SSC.length);
		System.arraycopy(temp, 0, tempSSC, SSC.length, temp.length);

		byte[] CC = Crypto.retailMacAes(tempSSC, K_SM_MAC);
		
		byte[] DOB8E = new byte[2 + CC.length];
		DOB8E[0] = (byte)0x8E;
		DOB8E[1] = (byte)CC.length;
		System.arraycopy(CC, 0, DOB8E, 2, CC.length);

		return DOB8E;
	}	
		
	@Override
	protected byte[] createDecryptedCommand(byte command[]) throws AkisException{	

		int index = 0;
		//total length of DOB87 (tag, length bytes and value)
		int dob87Len = 0;
		int dob8ELen = 16;
		
		//calculate current SSC
			incrementSSC();
		
		//see if data exist or not
		byte[] encryptedChallange = null;
		// A 16-byte DOB8E alone plus DOB99 makes the response longer than 16 bytes, so the 0x87
		// tag check decides whether encrypted data is present.
		if(command.length > 16 && command[0] == (byte)0x87){
			if(command[1] == (byte)0x82){
				// Tag 87 with 82 form: two length bytes follow; the value starts after tag, length
				// bytes and the 01 indicator, so index is one past the header. Example: 87 82 01
				// 01 gives 257+4=261.
				dob87Len = (command[2] & 0xFF)*256 + (command[3] & 0xFF) + 4;
				index = 5;
			}
			else if(command[1] == (byte)0x81){
				dob87Len = (command[2] & 0xFF) + 3;
				index = 4;
			}
			else{
				dob87Len = (command[1] & 0xFF) + 2;
				index = 3;
			}
			
			//get encrypted chal	
			encryptedChallange =  new byte[dob87Len - index];
			System.arraycopy(command, index, encryptedChallange, 0, dob87Len - index);
			
			//decrypt chal
			byte[] iv = Crypto.aes(K_SM_ENC, SSC, true);
			encryptedChallange = Crypto.aesCBC(K_SM_ENC, iv, encryptedChallange, false);
			//unpad chal
			encryptedChallange = Crypto.unPadData(encryptedChallange);
		}		
		
		//DOB99 (99 02 SW1 SW2) follows DOB87, then DOB8E (8E 10 checksum)
		byte[] DB99 = new byte[2];
		byte[] DB8E = new byte[16];
		if(command[dob87Len] == (byte)0x99){
			System.arraycopy(command, dob87Len + 2, DB99, 0, 2);			
		}
		else
			throw new RuntimeException(decodedStrings[30]);  
		if(command[dob87Len + 4] == (byte)0x8E){
			System.arraycopy(command, dob87Len + 6, DB8E, 0, dob8ELen);		
		}
		else
			throw new RuntimeException(decodedStrings[31]); 
		
		//checksum covers the response without DOB8E and the trailing status word
		byte[] tempForCheckSum = new byte[SSC.length + (command.length - 20)];
		System.arraycopy(SSC, 0, tempForCheckSum, 0, SSC.length);
		System.arraycopy(command, 0, tempForCheckSum, SSC.length, command.length - 20);
				
		byte checkSum[] = Crypto.retailMacAes(tempForCheckSum, K_SM_MAC);
		
		// Only the first 16 MAC bytes are compared, matching the 16-byte DOB8E value.
		for (int i = 0; i < dob8ELen; i++){
			if(checkSum[i] != DB8E[i]){
				throw new RuntimeException(decodedStrings[29]); 
			}
		}

		byte[] resp = null;
		if(encryptedChallange != null){
			resp = new byte[encryptedChallange.length + 2];
			System.arraycopy(encryptedChallange, 0, resp, 0, encryptedChallange.length);
			System.arraycopy(DB99, 0, resp, encryptedChallange.length, 2);
		}
		else{
			resp = new byte[2];
			System.arraycopy(DB99, 0, resp, 0, 2);
		}
		return resp;
	}
	
	/**
	 * Big-endian increment over all 16 bytes: carries into the next byte only while a byte wraps
	 * to zero.
	 */
	protected void incrementSSC(){
		int sscSize = SSC.length;
		for(int i =0; i < sscSize; i++){
			SSC[sscSize - 1 - i] += 1;
			if(SSC[sscSize - 1 - i] != 0){
				break;
			}
		}
	}
}
