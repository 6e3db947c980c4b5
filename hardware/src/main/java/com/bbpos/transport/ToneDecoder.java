/*
 * Packs decoded bits into bytes, most significant bit first, and keeps two 2048-byte buffers so a
 * finished frame survives while the next one fills. A frame ends in one of two ways. In SILENCE
 * mode it ends when setState moves from DATA to IDLE. In LENGTH mode it ends when the byte count
 * passes four and reaches headerBytes + preambleBytes. Either way the buffers swap and frameReady
 * is set, and takeFrame copies out completedLength bytes. No swap happens while a frame waits to
 * be taken. The bit thresholds are fixed fractions of samplesPerBit.
 */
package com.bbpos.transport;

final class ToneDecoder
{
	enum DecodeState 
	{
		IDLE,
		PREAMBLE,
		DATA
	}
	
	private DecodeState state = DecodeState.IDLE;

	private ToneDetector.DetectorMode mode;


	
	private int sampleRate;
	private int divisor;
	
	
	private double samplesPerBit;
	
	private byte[] bufferA = new byte[2048];
	private byte[] bufferB = new byte[2048];
	private byte[] activeBuffer = bufferA;
	private byte[] completedBuffer = null;
	
	private int byteIndex = 0;
	private int completedLength = 0;
	
	protected boolean frameReady = false;
	
	private CardModeMapper[] patterns;
	private int preambleBytes = 0;
	
	private int headerBytes = 0;
	
	private double quarterBit;
	private double fortyPercentBit;
	private double sixtyPercentBit;
	private double seventyFivePercentBit;
	private double bit125;
	private double bit175;
	private double bit225;
	protected double sixBit;
	private byte bitMask = (byte)0x80;
	
	protected boolean frameDone = false;
	
	/**
	 * The sample rate is 44100 unless the argument is exactly 16000; with 44100 and a divisor of
	 * 441, samplesPerBit is 100.
	 */
	public ToneDecoder(ToneDetector.DetectorMode mode, int divisor, int sampleRate, CardModeMapper[] patterns) 
	{
		this.patterns = patterns;

		this.mode = mode;
		this.sampleRate = 44100;
		this.divisor = divisor;
		this.samplesPerBit = (double) this.sampleRate / this.divisor;
		computeThresholds();
		if(sampleRate == 16000)
		{
			this.sampleRate = sampleRate;
			this.samplesPerBit = (double) this.sampleRate / this.divisor;
			computeThresholds();
		}
		reset();
	}

	final void reset() 
	{
		state = DecodeState.IDLE;
		bufferA = new byte[2048];
		bufferB = new byte[2048];
		activeBuffer = bufferA;
		completedBuffer = null;
		byteIndex = 0;
		completedLength = 0;
		bitMask = (byte)0x80;
		frameReady = false;
		preambleBytes = 0;
		headerBytes = 0;
		frameDone = false;
	}
	
	final void decodeBit(byte bit)
	{
		// Only 0 and 1 change the current bit; any other value leaves it as it was but still uses
		// up the position.
		if(bit==0)
		{
			activeBuffer[byteIndex] &= ~bitMask; 
		}
		else if(bit==1)
		{
			activeBuffer[byteIndex] |= bitMask;
		}
		

		// The shift sign-extends the byte, so the mask is ANDed with 0x7f: 0x80 would become 0xC0
		// but becomes 0x40, and it reaches 0 after eight shifts.
		bitMask = (byte)((bitMask >> 1) & 0x7f);

		// frameDone is false while the first byte fills and true from the second byte on, until
		// DATA state or takeFrame clears it.
		if(byteIndex<2)
		{
			if(byteIndex==0)
			{
				frameDone = false;
			}
			else if(byteIndex==1)
			{
				frameDone = true;
			}
		}
		if (bitMask == 0)
		{
			bitMask = (byte) 0x80;
			
			/* 	All bits are grouped into bytes and put in arrays.
			*/
			if (byteIndex < 2048-1)
			{
				byteIndex++;
			}

			if(mode==ToneDetector.DetectorMode.LENGTH)
			{
				if(patterns==null)
				{
					return;
				}
				int header = activeBuffer[0] & 0xff;
				// After the first byte, decoding goes on only when that byte is 0x00 and patterns
				// is non-empty; otherwise the state returns to IDLE.
				if(byteIndex==1)
				{
					Boolean found = false;
					for (CardModeMapper h : patterns) {
						if (header==0x00)
						{
							headerBytes = 0x00;
							found=true;
							break;
						}
					}
					if(!found)
					{
						this.setState(DecodeState.IDLE);
					}
				}
				else if(byteIndex==4)
				{
					for (CardModeMapper h : patterns) {
						if (header==0x00)
						{
							preambleBytes = 0x00;
							return;
						}
					}
				}
				else if(byteIndex>4)
				{
					if(byteIndex >= headerBytes+preambleBytes)
					{	
						this.setState(DecodeState.IDLE);
						
						if(!frameReady) {
							if (activeBuffer==bufferA) {
								activeBuffer = bufferB;
								completedBuffer = bufferA;
								
							}
							else {
								activeBuffer = bufferA;
								completedBuffer = bufferB;
								
							}
							
							frameReady = true;
							byteIndex =0;
							bitMask = (byte)0x80;
							completedLength = (headerBytes+preambleBytes);
						}
					}
				}
			}
		}
	}

	final void setState(DecodeState state)
	{

		DecodeState oldState = this.state;

		if(state != this.state)
		{
			this.state = state;

			if(this.state == DecodeState.IDLE)
			{

				if (mode == ToneDetector.DetectorMode.SILENCE)
				{

					// Only a move from DATA to IDLE with no frame pending completes a frame; its
					// length is the number of whole bytes filled.
					if (oldState == DecodeState.DATA && !frameReady)
					{	

						if (activeBuffer == bufferA)
						{
							activeBuffer = bufferB;
							completedBuffer = bufferA;
						}
						else
						{
							activeBuffer = bufferA;
							completedBuffer = bufferB;
						}
				
						frameReady = true;
						completedLength = byteIndex;
						byteIndex = 0;
						bitMask = (byte)0x80;
					}
				}
				else if (mode == ToneDetector.DetectorMode.LENGTH)
				{
					// Nothing;
				}

				byteIndex = 0;
				bitMask = (byte)0x80;

			}
			else if(this.state == DecodeState.PREAMBLE)
			{	

				// Entering PREAMBLE drops any untaken frame by clearing frameReady, and it
				// restarts the byte position.
				frameReady = false;
				preambleBytes = 0;
				headerBytes = 0;
				byteIndex = 0;
				bitMask = (byte)0x80;
				
			}
			else if(this.state == DecodeState.DATA)
			{	

				frameDone = false;
				
			}

		}
		
		if (oldState != this.state)
		{
			if (oldState == DecodeState.IDLE && this.state == DecodeState.PREAMBLE)
			{

			}
			else if (oldState == DecodeState.PREAMBLE && this.state == DecodeState.DATA)
			{

			}
			else if (oldState == DecodeState.DATA && this.state == DecodeState.IDLE)
			{

			}
			else if (oldState == DecodeState.PREAMBLE && this.state == DecodeState.IDLE)
			{

			}
		}
	}

	final DecodeState getState()
	{
		return state;
	}

	final ToneDetector.DetectorMode getMode()
	{
		return mode;
	}

	final double getSamplesPerBit()
	{
		return samplesPerBit;
	}

	final double getQuarterBit()
	{
		return quarterBit;
	}

	final double getFortyPercentBit()
	{
		return fortyPercentBit;
	}

	final double getSixtyPercentBit()
	{
		return sixtyPercentBit;
	}

	final double getSeventyFivePercentBit()
	{
		return seventyFivePercentBit;
	}

	final double getBit125()
	{
		return bit125;
	}

	final double getBit175()
	{
		return bit175;
	}

	final double getBit225()
	{
		return bit225;
	}

	/**
	 * A completed frame is needed first, because only a swap sets completedBuffer. The copy lets
	 * the caller keep the bytes after a later frame reuses the buffer.
	 */
	final byte[] takeFrame() {

		byte[] returnBuffer = new byte[completedLength];
		System.arraycopy(completedBuffer, 0, returnBuffer, 0, completedLength);
			
		frameReady = false;
		frameDone = false;
		
		return returnBuffer;
	}


	/**
	 * With 100 samples per bit, the thresholds are 25, 40, 60, 75, 125, 175, 225 and 600 samples.
	 */
	private void computeThresholds()
	{
		quarterBit = samplesPerBit * 0.25;
		fortyPercentBit = samplesPerBit * 0.4;
		sixtyPercentBit = samplesPerBit * 0.6;
		seventyFivePercentBit = samplesPerBit * 0.75;
		bit125 = samplesPerBit * 1.25;
		bit175 = samplesPerBit * 1.75;
		bit225 = samplesPerBit * 2.25;
		sixBit = samplesPerBit * 6.0;
	}
}
