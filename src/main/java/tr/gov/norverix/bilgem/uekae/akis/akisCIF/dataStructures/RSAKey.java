package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

public class RSAKey {

	private byte[] primeP;
	private byte[] primeQ;
	private byte[] exponentDP;
	private byte[] exponentDQ;
	private byte[] crtCoefficient;
	private byte[] modulus;
	private byte[] publicExponent;
	private byte[] chr;
	private byte cha = -1;
	public SDOHeader header;
	private static final String[] MESSAGES;
	
	public byte[] getModulus() {
		return modulus;
	}
	public byte[] getPublicExponent() {
		return publicExponent;
	}
	public boolean isCHRExists() {
		return ((chr != null) ? true : false);		
	}
	public boolean isCHAExists() {
		return ((cha != -1) ? true : false);		
	}
	public RSAKey(){
		header = new SDOHeader();
		primeP = null;
		primeQ = null;
		exponentDP = null;
		exponentDQ = null;
		crtCoefficient = null;
		modulus = null;
		publicExponent = null;
		chr = null;
		cha = -1;
	}
	
	public RSAKey(SDOHeader header, byte[] modul, byte[] publicExp,
			byte[] CHR, byte CHA) {		
		this.header = header;
		if(modul.length % 2 !=0 ){
			modulus = new byte[modul.length + 1];
			modulus[0] = 0x00;
			System.arraycopy(modul, 0, modulus, 1, modul.length);
		}else{
			modulus = modul;
		}
		if(publicExp.length % 2 !=0 ){
			publicExponent = new byte[publicExp.length + 1];
			publicExponent[0] = 0x00;
			System.arraycopy(publicExp, 0, publicExponent, 1, publicExp.length);
		}else{
			publicExponent = publicExp;
		}
		if(CHR!=null){
			if(CHR.length == 12){
				chr = CHR;
			}
			else{
				throw new RuntimeException(MESSAGES[1]);
			}
		}
		if(CHA!=-1){
			cha = CHA;
		}
	}
	
	public RSAKey(SDOHeader header, byte[] prime1, byte[] prime2,
			byte[] coeff1, byte[] coeff2, byte[] coeff3, byte[] modul) {
		
		this.header = header;
		if(prime1.length % 2 !=0 ){
			primeP = new byte[prime1.length + 1];
			primeP[0] = 0x00;
			System.arraycopy(prime1, 0, primeP, 1, prime1.length);
		}else{
			primeP = prime1;
		}
		if(prime2.length % 2 !=0 ){
			primeQ = new byte[prime2.length + 1];
			primeQ[0] = 0x00;
			System.arraycopy(prime2, 0, primeQ, 1, prime2.length);
		}else{
			primeQ = prime2;
		}
		if(coeff1.length % 2 !=0 ){
			exponentDP = new byte[coeff1.length + 1];
			exponentDP[0] = 0x00;
			System.arraycopy(coeff1, 0, exponentDP, 1, coeff1.length);
		}else{
			exponentDP = coeff1;
		}
		if(coeff2.length % 2 !=0 ){
			exponentDQ = new byte[coeff2.length + 1];
			exponentDQ[0] = 0x00;
			System.arraycopy(coeff2, 0, exponentDQ, 1, coeff2.length);
		}else{
			exponentDQ = coeff2;
		}
		if(coeff3.length % 2 !=0 ){
			crtCoefficient = new byte[coeff3.length + 1];
			crtCoefficient[0] = 0x00;
			System.arraycopy(coeff3, 0, crtCoefficient, 1, coeff3.length);
		}else{
			crtCoefficient = coeff3;
		}
		if(modul.length % 2 !=0 ){
			modulus = new byte[modul.length + 1];
			modulus[0] = 0x00;
			System.arraycopy(modul, 0, modulus, 1, modul.length);
		}else{
			modulus = modul;
		}
	}
	
	
	public byte[] CreateSDOHeaderList(KeyType type, boolean doNotCreateProprietaryAttribute) {
		byte[] SDOList = new byte[256]  ,data;
		int iptr1 = 0 , iptr2;
		
		if(header.access == null)
			throw new RuntimeException(MESSAGES[6]);
		
		if(doNotCreateProprietaryAttribute == false){
			SDOList[iptr1++] = 0x4d;
			SDOList[iptr1++] = 0x00;
		}
		if(type == KeyType.PRIVATE_RSA){
			SDOList[iptr1++] = (byte) 0xBF;
			SDOList[iptr1++] = (byte) 0x90;
		}
		else if(type == KeyType.PUBLIC_RSA){
			SDOList[iptr1++] = (byte) 0xBF;
			SDOList[iptr1++] = (byte) 0xA0;
		}
		else{
			throw new RuntimeException(MESSAGES[2]);
		}
		
		SDOList[iptr1++] = header.keyID;
		SDOList[iptr1++] = 0x00;
		SDOList[iptr1++] = (byte) 0xA0;
		iptr2 = iptr1;
		SDOList[iptr1++] = 0x00;
		if(header.name != null){
			SDOList[iptr1++] = (byte) 0x84;
			SDOList[iptr1++] = (byte) header.name.length;
			if(doNotCreateProprietaryAttribute == true){
				data = header.name;
				System.arraycopy(data, 0, SDOList, iptr1, data.length);
				iptr1 = iptr1 + data.length;
			}
		}
		if(header.maxUsageCount != -1){
			SDOList[iptr1++] = (byte) 0x9C;
			SDOList[iptr1++] = 0x02;
			if(doNotCreateProprietaryAttribute == true){
				SDOList[iptr1++] = (byte) (header.maxUsageCount >> 8);
				SDOList[iptr1++] = (byte) (header.maxUsageCount);
			}
		}
		if(type == KeyType.PRIVATE_RSA){
			if(header.nonRepFlag == -1)
			{
				throw new RuntimeException(MESSAGES[4]);
			}
			SDOList[iptr1++] = (byte) 0x9E;
			SDOList[iptr1++] = 0x01;
			if(doNotCreateProprietaryAttribute == true)
			{
				SDOList[iptr1++] = (byte) header.nonRepFlag;
			}
		}
		if(header.len != -1){
			SDOList[iptr1++] = (byte) 0x80;
			SDOList[iptr1++] = 0x02;
			if(doNotCreateProprietaryAttribute == true){
				SDOList[iptr1++] = (byte) (header.len >> 8);
				SDOList[iptr1++] = (byte) (header.len) ;
			}
		}
		
		
		//SDO Access
		
		SDOList[iptr1++] = (byte) 0xA1;
		
		if(doNotCreateProprietaryAttribute == true){
		int iLen = header.access.toByteArray().length;
			
			SDOList[iptr1++] = (byte) iLen;
			
			System.arraycopy(header.access.toByteArray(), 0, SDOList, iptr1, iLen);
			
			iptr1=iptr1+iLen;
			 
		}
		else if(header.access.toByteArray().length == 5){	
			SDOList[iptr1++] = 0x02;
			SDOList[iptr1++] = header.access.toByteArray()[0];
			SDOList[iptr1++] = 0x03;
		}
		else{
			SDOList[iptr1++] = 0x04;
			SDOList[iptr1++] = (byte) 0xCB;
			SDOList[iptr1++] = 0x03;
			SDOList[iptr1++] = (byte) 0xCC;
			SDOList[iptr1++] = 0x03;
		}
		
		if(header.berTLVInfo != null){
			SDOList[iptr1++] = (byte) 0xA5;
			SDOList[iptr1++] = (byte) header.berTLVInfo.length;
			if(doNotCreateProprietaryAttribute == true){
				System.arraycopy(header.berTLVInfo, 0, SDOList, iptr1, header.berTLVInfo.length);
				iptr1 = iptr1 + header.berTLVInfo.length;
			}
		}
		if(header.info != null){
			SDOList[iptr1++] = (byte) 0x85;
			SDOList[iptr1++] = (byte) header.info.length;
			if(doNotCreateProprietaryAttribute == true){
				System.arraycopy(header.info, 0, SDOList, iptr1, header.info.length);
				iptr1 = iptr1 + header.info.length;
			}
		}	
		
		
		SDOList[iptr2] = (byte)(iptr1-iptr2-1);
				
		if(type == KeyType.PRIVATE_RSA){
			if(doNotCreateProprietaryAttribute == false){
				if(primeP != null && primeQ != null && exponentDP != null && exponentDQ != null && crtCoefficient != null && modulus != null){
					SDOList[iptr1++] = (byte)0x7F;
					SDOList[iptr1++] = (byte)0x48;
					iptr2 = iptr1;
					SDOList[iptr1++] = (byte)0x00;
					SDOList[iptr1++] = (byte)0x92;
					
					data = Conversions.GetBerLen(primeP.length);
					System.arraycopy(data, 0, SDOList, iptr1, data.length);
					iptr1 = iptr1 + data.length;
					
					SDOList[iptr1++] = (byte)0x93;

					data = Conversions.GetBerLen(primeQ.length);
					System.arraycopy(data, 0, SDOList, iptr1, data.length);
					iptr1 = iptr1 + data.length;
					
					SDOList[iptr1++] = (byte)0x95;
					data = Conversions.GetBerLen(exponentDP.length);
					System.arraycopy(data, 0, SDOList, iptr1, data.length);
					iptr1 = iptr1 + data.length;
					
					SDOList[iptr1++] = (byte)0x96;					
					data = Conversions.GetBerLen(exponentDQ.length);
					System.arraycopy(data, 0, SDOList, iptr1, data.length);
					iptr1 = iptr1 + data.length;
					 
					SDOList[iptr1++] = (byte)0x94;					
					data = Conversions.GetBerLen(crtCoefficient.length);
					System.arraycopy(data, 0, SDOList, iptr1, data.length);
					iptr1 = iptr1 + data.length;
					
					SDOList[iptr1++] = (byte)0x81;					
					data = Conversions.GetBerLen(modulus.length);
					System.arraycopy(data, 0, SDOList, iptr1, data.length);
					iptr1 = iptr1 + data.length;
				}
				else{
					throw new RuntimeException(MESSAGES[3]);
				}
				
				
				SDOList[iptr2] = (byte)(iptr1-iptr2-1);
			}
		}else if(type == KeyType.PUBLIC_RSA){
			if(doNotCreateProprietaryAttribute == false){
				if(modulus == null || publicExponent == null){
					throw new RuntimeException(MESSAGES[5]);
				}
				SDOList[iptr1++] = (byte)0x7F;
				SDOList[iptr1++] = (byte)0x49;
				iptr2 = iptr1;
				SDOList[iptr1++] = (byte)0x00;
				SDOList[iptr1++] = (byte)0x81;

				data = Conversions.GetBerLen(modulus.length);
				System.arraycopy(data, 0, SDOList, iptr1, data.length);
				iptr1 = iptr1 + data.length;
				
				SDOList[iptr1++] = (byte)0x82;

				data = Conversions.GetBerLen(publicExponent.length);
				System.arraycopy(data, 0, SDOList, iptr1, data.length);
				iptr1 = iptr1 + data.length;
				
				if(cha!=-1){
					SDOList[iptr1++] = (byte)0x5F;
					SDOList[iptr1++] = 0x4C;
					SDOList[iptr1++] = 0x01;
				}
				if(chr != null){
					SDOList[iptr1++] = (byte)0x5F;
					SDOList[iptr1++] = 0x20;
					data = Conversions.GetBerLen(chr.length);
					System.arraycopy(data, 0, SDOList, iptr1, data.length);
					iptr1 = iptr1 + data.length;
				}
				
				SDOList[iptr2] = (byte)(iptr1-iptr2-1);
			}
		}
		
		if(doNotCreateProprietaryAttribute == false){
			SDOList[1] = (byte) (iptr1 - 2);
			SDOList[5] = (byte) (SDOList[1] - 0x04);
		}else{
			SDOList[3] = (byte) (iptr1 - 0x04);
		}
				
		data = new byte[iptr1];
		System.arraycopy(SDOList, 0, data, 0, iptr1);
		
		return data;	
	}

	public byte[] SDOUpdate(KeyType type, int usageTag) {
		int j = 0;
		byte[] Value = new byte[512];
		byte[] SDOHeader = new byte[512];
		
		SDOHeader[0] = (byte) 0xBF;
		SDOHeader[2] = header.keyID;
				
		if(type == KeyType.PRIVATE_RSA){
			SDOHeader[1] = (byte) 0x90;
			Value[j++] = (byte)0x7F;
			Value[j++] = (byte)0x48;
			if(	usageTag == Tags.P){
				byte[] data = Conversions.GetBerLen(primeP.length + 1 + Conversions.GetBerLen(primeP.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x92;
				data = Conversions.GetBerLen(primeP.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(primeP, 0, Value, j, primeP.length);
				j = j + primeP.length;
				
			}else if(usageTag == Tags.Q){
				byte[] data = Conversions.GetBerLen(primeQ.length + 1 + Conversions.GetBerLen(primeQ.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x93;
				data = Conversions.GetBerLen(primeQ.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(primeQ, 0, Value, j, primeQ.length);
				j = j + primeQ.length;
				
			}else if(usageTag == Tags.DP){
				byte[] data = Conversions.GetBerLen(exponentDP.length + 1 + Conversions.GetBerLen(exponentDP.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x95;
				data = Conversions.GetBerLen(exponentDP.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(exponentDP, 0, Value, j, exponentDP.length);
				j = j + exponentDP.length;
				
			}else if(usageTag == Tags.DQ){
				byte[] data = Conversions.GetBerLen(exponentDQ.length + 1 + Conversions.GetBerLen(exponentDQ.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x96;
				data = Conversions.GetBerLen(exponentDQ.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(exponentDQ, 0, Value, j, exponentDQ.length);
				j = j + exponentDQ.length;
				
			}else if(usageTag == Tags.QInv){
				byte[] data = Conversions.GetBerLen(crtCoefficient.length + 1 + Conversions.GetBerLen(crtCoefficient.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x94;
				data = Conversions.GetBerLen(crtCoefficient.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(crtCoefficient, 0, Value, j, crtCoefficient.length);
				j = j + crtCoefficient.length;
				
			}else if(usageTag == Tags.N){
				byte[] data = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x81;
				data = Conversions.GetBerLen(modulus.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(modulus, 0, Value, j, modulus.length);
				j = j + modulus.length;
				
			}	
		}else if(type == KeyType.PUBLIC_RSA){
			SDOHeader[1] = (byte) 0xA0;
			Value[j++] = (byte)0x7F;
			Value[j++] = (byte)0x49;
			
			if(	usageTag == Tags.N){
				byte[] data = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x81;
				data = Conversions.GetBerLen(modulus.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(modulus, 0, Value, j, modulus.length);
				j = j + modulus.length;
				
			}else if(usageTag == Tags.E){
				byte[] data = Conversions.GetBerLen(publicExponent.length + 1 + Conversions.GetBerLen(publicExponent.length).length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
					
				
				Value[j++] = (byte)0x82;
				data = Conversions.GetBerLen(publicExponent.length);
				System.arraycopy(data, 0, Value, j, data.length);
				j = j + data.length;
				
				System.arraycopy(publicExponent, 0, Value, j, publicExponent.length);
				j = j + publicExponent.length;
				
			}else if(usageTag == Tags.CHR){
				Value[j++] = (byte)(chr.length+3);
				Value[j++] = (byte)0x5F;
				Value[j++] = (byte)0x20;
				Value[j++] = (byte)chr.length;
				System.arraycopy(chr, 0, Value, j, chr.length);
				j = j + chr.length;
					
			}else if(usageTag == Tags.CHA){
				Value[j++] = (byte)(0x04);
				Value[j++] = (byte)0x5F;
				Value[j++] = (byte)0x4C;
				Value[j++] = 0x01;
				Value[j++] = cha;
			}
			
		}else{
			throw new RuntimeException(MESSAGES[7]);
		}
		
		byte[] data = Conversions.GetBerLen(j);
		System.arraycopy(data, 0, SDOHeader, 3, data.length);
		int offset = data.length + 3;
		System.arraycopy(Value, 0, SDOHeader, offset, j);
		
		data = new byte[j+offset];
		System.arraycopy(SDOHeader, 0, data, 0,  j+offset);
		return data;
	}
	
	
	public void CreateKeyFromSDO(byte[] data) {
		int sdoHeaderLen = 0;
		if ((data[0] != (byte) 0xBF)
				&& (data[1] != (byte) 0x90)
				&& (data[1] != (byte) 0xA0))
			
			throw new RuntimeException(MESSAGES[0]);

		if (data[3] < 0){
			sdoHeaderLen = 3 + (data[3] & 0x7F) + 1;
		}
		else
		{
			sdoHeaderLen = 3 + 1;
		}
		
		if(data[sdoHeaderLen] == (byte)0xA0){
			header.CreateHeaderFromSDO(data);
		}else{
			int offset = sdoHeaderLen;
			if (data[sdoHeaderLen+1] == (byte)0x49)
			{
				if (data[sdoHeaderLen+2] < 0)
					offset = sdoHeaderLen + (2 + (data[sdoHeaderLen+2] & 0x7F) + 1);
				else
					offset = sdoHeaderLen + 3;

				if (data[offset] == (byte)0x81)
				{
					if (data[offset+1] < 0)
						offset += (1 + (data[offset+1] & 0x7F) + 1);
					else
						offset += 2;

					modulus = new byte[data.length - offset];
					System.arraycopy(data, offset, modulus,0, modulus.length);
				}
				
				else if (data[offset] == (byte)0x82)
				{
					if (data[offset+1] < 0)
						offset += (1 + (data[offset+1] & 0x7F) + 1);
					else
						offset += 2;

					publicExponent = new byte[data.length - offset];
					System.arraycopy(data, offset, publicExponent,0, publicExponent.length);
				}
				
				else if (data[offset] == (byte)0x5F && data[offset+1] ==(byte)0x20)
				{
					chr = new byte[data[offset+2]];
					System.arraycopy(data, offset+3, chr,0, data[offset+2]);
				}else if(data[offset] == (byte)0x5F && data[offset+1] ==(byte)0x4C){
					cha = data[offset+3];
				}else{
					return;
				}
					
			}
		}
		
	}
	static
	{
		String[] encoded = { "\u001A\u00022\u0005+:M\u0014v\u000Bt\u0006#\\j;\u000F,@) ", "\u0017%\u0014\u0005'!\u001E2\u0005(1Mw\u0017j6\u00142@9", "\u001F\u0008?\u0005>-\u001D#\u0005'!\u001E2\u0005(1M\u0014v\u000Bt\u001D4L<5\u0019#\u0005%&M6P(8\u0004%", "\u0004\u001F/S+ \u0008fN/-M%J'$\u0002(@$ \u001EfD81M+L9'\u0004(B", "\u001A\u0002(\u000881\u001D3A#5\u0019/J$t\u000B*D-t\u00045\u0005$;\u0019fV/ ", "\u0019\u0002\"P&!\u001EfJ8t\u001D3G&=\u000Ef@2$\u0002(@$ M/Vj9\u00045V#:\n", "\u0015\u000E%@9'M4P&1\u001EfD81M+L9'\u0004(B", "\u001F\u0008?\u0005>-\u001D#\u0005'!\u001E2\u0005(1M\u0014v\u000Bt\u001D4L<5\u0019#\u0005%&M6P(8\u0004%" };
		String[] decoded = new String[encoded.length];

		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			// each character is XORed with a repeating five-value key
			do {
				int key;
				switch (pos % 5)
				{
				case 0:
					key = 84;
					break;
				case 1:
					key = 109;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 74;
				}
				chars[pos] = (char)(chars[pos] ^ key);
				++pos;
			} while (pos < chars.length);
			decoded[index] = new String(chars).intern();
		}

		MESSAGES = decoded;
	}
}
