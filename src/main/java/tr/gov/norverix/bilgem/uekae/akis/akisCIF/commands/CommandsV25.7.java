package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;

public class CommandsV25 extends AbstractAkisCommands {
    private static final String[] messages;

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
        header[2] = (byte)P1;
        header[3] = (byte)P2;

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
        header[2] = (byte)psoMode.getp1();
        header[3] = (byte)psoMode.getp2();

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
        else throw new RuntimeException(messages[19]);

        // The hash bits are ORed onto the algorithm byte. For example, PKCS_PSS with SHA_256 gives
        // 0x81|0x10 = 0x91.
        if(hashAlg == Algorithm.SHA_1) mInfo |= (byte) 0x08;
        else if(hashAlg == Algorithm.SHA_256) mInfo |= (byte) 0x10;
        else if(hashAlg == Algorithm.SHA_384) mInfo |= (byte) 0x18;
        else if(hashAlg == Algorithm.SHA_512) mInfo |= (byte) 0x20;
        else throw new RuntimeException(messages[18]);

        tag[2] = mInfo;
        tag[5] = (byte) keyID;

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
        else throw new RuntimeException(messages[16]);

        if(hashAlg == Algorithm.SHA_1) mInfo |= (byte) 0x04;
        else if(hashAlg == Algorithm.SHA_256) mInfo |= (byte) 0x08;
        else if(hashAlg == Algorithm.SHA_384) mInfo |= (byte) 0x00;
        else if(hashAlg == Algorithm.SHA_512) mInfo |= (byte) 0x0C;
        else throw new RuntimeException(messages[17]);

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
        else throw new RuntimeException(messages[28]);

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
        else throw new RuntimeException(messages[21]);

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
        else throw new RuntimeException(messages[6]);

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
            throw new RuntimeException(messages[24]);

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
            tag[5] = (byte) keyref[0];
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
}
