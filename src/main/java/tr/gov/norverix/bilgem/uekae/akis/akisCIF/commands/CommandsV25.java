package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import javax.smartcardio.CardException;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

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
                chars="";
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
                chars="";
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
}
