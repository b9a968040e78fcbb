import processing.core.PApplet;
import processing.serial.Serial;

public class nuScope2_2 extends PApplet {

int  USBRATE=20000;                    // USB data rate setting, clamped to 4000..252000 in setup()
int  FRAMERATE=20;                     // display frame rate

String VERSION = "nuScope v2-2 2011-10-13";
int NCHANNELS=6;                       // analog A, B + 4 digital 
int GRAPHwide=512;                     //  width of each graph 
int GRAPHleft=125;                     //  left edge of graph, counting the scale. In pixels. 
int[] GRAPHtop = {20,280,520,548,576,604,632,660};     //  top edge of each graph. In pixels
int[] GRAPHhigh = {256,256,32,32,32,32,32,32};       //  height of each graph. In pixels
int CHANNELLISTleft=30;
int[] CHANNELLISTtop  = {20,300,560,592,624,656,688,720};
int TIMEBASEleft=865;
int TIMEBASEtop=30;
int SWEEPMODEleft=690;
int SWEEPMODEtop=30;
int TRIGGERMODEleft=690;
int TRIGGERMODEtop=100;
int COUNTERleft=690;
int COUNTERtop=170;
int PWMleft=690;
int PWMtop=290;
int DCDCleft=690;
int DCDCtop=225;
int FILENAMEleft=400;
int FILENAMEtop=0;
int HOTDOTleft=680;
int HOTDOTtop=40;

String [] SensitivityLabels = {"1v/div", "500mV/div", "200mV/div", "100mV/div", "50mV/div"}; 
float [] VoltsPerDivision = {1.0F, 0.5F, 0.2F, 0.1F, 0.05F}; 
String [] GraphLabels = {"Analog A", "Analog B", "Digital 1","Digital 2","Digital 3","Digital 4"};
String [] TriggerModeLabels = {"Free run [R]", "Trigger/rising [U]", "Trigger/falling [D]"};
String [] SweepModeLabels = {"Continuous [C]", "Single sweep [S]", "Freeze [F]"};
String [] Pwm5labels = {"Sine","3V Sine", "Triangle", "Square", "Noise", "Ramp", "2 Sines","Impulse"};
String [] Pwm5labelsFreq = {"0.1 Hz","1 Hz", "10 Hz", "100 Hz", "500 Hz", "1 kHz", "5 kHz","10 kHz"};
String [] Pwm6labels = {"Low [0]","High [1]", "5 Hz", "100 Hz", "1 kHz"};
int Pwm5NumLabels = 8 ;
int Pwm6NumLabels = 5 ; 
String [] TimeBaseLabels = {"1sec/div", "500mS/div", "200mS/div", "100mS/div", "50mS/div", "20mS/div", "10mS/div", "5mS/div", "2mS/div", "1mS/div", "500uS/div", "200uS/div", "100uS/div", "50uS/div", "25uS/div", "10uS/div" , "5uS/div", "2.5uS/div", "1uS/div"};
float [] SecondsPerDivision = {1.0F,0.5F,0.2F,0.1F,0.05F,0.02F,0.01F,0.005F,0.002F,0.001F,0.0005F,0.0002F,0.0001F,0.00005F,0.000025F,0.00001F,0.000005F,0.0000025F,0.000001F}; 
boolean[] ShowChannel = { true, true, true, true, true, true};
boolean[][] ShowSensitivity = { {true,true,true,true,true} , {true,true,true,true,true}};
boolean[] ShowTriggerMode = { true, true, true};
boolean[] ShowSweepMode = {true, true, true};
boolean[] ShowTimeBase = {true, true, true, true, true,  true, true, true, true, true,  true, true, true, true, true,  true, true, true, true};

boolean[] ChannelActive ={ true, false, true, false, false, false, false, false}; 
boolean[] ShowPwm5 = { true, true, true, true, true,  true, true, true};
boolean[] ShowPwm6 = { true, true, true, true, true };
boolean DcdcStatus=true;
boolean Neg5VStatus=true;
int[] Sensitivity = new int [2];
int SweepMode = 0; 
int TriggerMode = 0; 
int TriggerChannel = 0;               //  what channel we trigger on; channel<NCHANNELS
int TimeBase = 0; 
int Pwm5Mode = 0;   
int Pwm5Freq = 0;
int Pwm6Mode = 0;   
int TriggerLevel = 600;               // trigger level: 0 at bottom of graph, 1024 at top
int PixelTriggerLevel = 100;          //  the level in pixels already mapped onto graph
int PicChannels = 0;
int PicVersion = 0;
int TIMERMASK=0x1F;
int TimerIndex=0;
int PicDcdcCurrent = 0;               
int PicDcdcStatus = 0;
int CycleDcdcStatus = 0; 
int PicMilliSeconds = 0;
int LastPicMilliSeconds = 0;
int PicDigitalCounter = 0;
int LastPicDigitalCounter = 0; 
int LastMillis = 0; 
float hertz = 0;                      // counter input frequency in Hz (if any)
int PortsShown = 0;                   //  number of serial ports listed for selection
int DelayRequested = 0;               //  if we just changed the screen, delay for a few frames
int RedrawGui = 0;                    //  we have updated a variable by clicking, and need to redraw a button 
int ShutDown =0;                      //  if we sent a shutdown command
int LostComm = 0;                     //  set when no packet arrived for 1.5 seconds
int ChangeDcdcStatus = 0;            //  counts power supply toggle requests
boolean NewDcdcStatus=false;   // state of the power supply checkbox

//////////////////////////////////////////////////////Communication

int DataReceived=0;                   // set when a data packet arrives; lights the activity dot
int TraceSerial=0;                    // what trace we are loading data into
int TraceDraw=0;      	                //  which trace we are drawing
Serial usbPort;                       // stores the USB port object

byte[] UsbBuffer = new byte[10000];   // byte array buffer
int  UsbBufferIndex = 0;
boolean USBconnected = false;
int LastnCharTotal=0;
int nCharTotal=0;
int kBps=5;

/**
 * Eight rotating buffers, so loading and drawing can use different ones.
 */
int [][][] Trace = new int [8][3][1000];  // 8 trace buffers x (analog A, analog B, digital bits) x samples
/**
 * 512 samples per trace, one per horizontal pixel.
 */
int TRACEMASK = 0x1FF;                // samples per trace - 1
int TraceIndex = 0;

// Exporting data to file

String filename ;
String datestring;
String timestring;
int filenamefade=0;
String[] exporttext = new String[512];

//  The actual physical size of the window.  To be used for drawing
int PAGEwide=850;
int PAGEhigh=800;
int screenW=PAGEwide+100;
int screenH=650;
int lastPacketTime;                   //  millis() when the last status packet arrived
 
/////////////////////////////////////////////////////INIT
public void settings() {
  size(screenW,screenH,P2D);                                    // Screen size
}

public void setup() {
  textMode(SCREEN);                                             // bitmapped text
  background(255);                                             // white background
  textAlign( LEFT, CENTER);
  textSize(10);
 
  // Clamp USB rate to the allowed range
  if (USBRATE<4000) USBRATE=4000;
  if (USBRATE>252000) USBRATE=252000;

  // initialize grids and rectangles that we won't change

  frameRate(FRAMERATE);             // constant frame rate.  

  fill(255);
  stroke(255);
  
    // Clear all rectangles
  for (int ch=0; ch<NCHANNELS; ch++) {
    rect(GRAPHleft, GRAPHtop[ch], GRAPHwide, GRAPHhigh[ch]);
  } 
  fill(0);
  stroke(0);
  
  text(VERSION +" @ USB " +USBRATE+" KB/sec", 150,25,300,25); 
  text("Click on the NUScope's FTDI USB serial com port, below. When you are done, press Q to exit the ap.",150,50,PAGEwide,25); 
  text("    If the port you select does not work, close & reopen this ap and try a different port",150,75,PAGEwide,25); 
  
    /////////////////////////////////////////  List the available ports
  for (int port=0; port< Serial.list().length; port++) { 
    try {
      fill(220,255,255); 
      stroke(255);
      String portName = Serial.list()[port]; 
      // The 25-pixel row spacing is what mouseClicked uses to map a click to a port.
      rect(150, 105+port*25,200,20); 
      fill(0); 
      text(portName,160,100+25*port,200,25) ;  
      PortsShown++; 
    }
    catch(Exception e) { } // do this for all ports
  }

}

public void drawGUI(int mx, int my) {


  TimeBase = radioButtonSet(TimeBase, mx, my, 19, ShowTimeBase, TimeBaseLabels, TIMEBASEleft, TIMEBASEtop, 100, 20);
  NewDcdcStatus = checkBox(DcdcStatus, mx, my, 0, true, "Power supply", DCDCleft,DCDCtop,120,20); 
  Neg5VStatus = checkBox(Neg5VStatus, mx, my, 0, true, "Always Enable -5V", DCDCleft,DCDCtop-25,120,20);
  // Each mismatch bumps the toggle count. DcdcStatus itself changes only when a status packet
  // reports the new state.
  if (DcdcStatus != NewDcdcStatus) {ChangeDcdcStatus++;}   // If Power supply status changed, set the flag

  for (int ch = 0; ch < 2; ch++) {
    ChannelActive[ch]      = checkBox    (ChannelActive[ch], mx, my, 0, ShowChannel[ch], GraphLabels[ch], CHANNELLISTleft, GRAPHtop[ch]+30, 90, 20);
    // Sensitivity buttons are enabled only while their channel is shown.
    ShowSensitivity[ch][4] = ShowSensitivity[ch][3] = ShowSensitivity[ch][2] = ShowSensitivity[ch][1] = ShowSensitivity[ch][0] = ChannelActive[ch];
    Sensitivity[ch]        = radioButtonSet(Sensitivity[ch], mx, my, 5, ShowSensitivity[ch], SensitivityLabels, CHANNELLISTleft,  GRAPHtop[ch]+60, 80, 20);
    if (ChannelActive[ch]) draw2Axes(GRAPHleft, GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch], 50, 25);  // needed because they keep getting erased
    }

  // Digital 3 and 4 are disabled from index 14 (25uS/div) onward.
  ShowChannel[4] = ShowChannel[5] = TimeBase < 14; // only operate digitals 3 and 4 in slow sweep mode
  for (int ch = 2; ch<NCHANNELS; ch++) {
    ChannelActive[ch] = checkBox(ChannelActive[ch], mx, my, 0, ShowChannel[ch], GraphLabels[ch], CHANNELLISTleft, GRAPHtop[ch]+15, 100, 20);
    if (ChannelActive[ch]) draw1Axis(GRAPHleft, GRAPHtop[ch], GRAPHwide, GRAPHhigh[ch], 50, 120);
  }

  
  SweepMode      = radioButtonSet(SweepMode,      mx, my,  3, ShowSweepMode, SweepModeLabels, SWEEPMODEleft, SWEEPMODEtop, 120, 20);  
  TriggerMode  = radioButtonSet(TriggerMode, mx, my, 3, ShowTriggerMode, TriggerModeLabels, TRIGGERMODEleft, TRIGGERMODEtop, 120, 20);
  // function generator waveform and frequency
  Pwm5Mode = radioButtonSet(Pwm5Mode,mx,my, Pwm5NumLabels, ShowPwm5, Pwm5labels ,PWMleft, PWMtop,  100, 15) ;
  Pwm5Freq = radioButtonSet(Pwm5Freq,mx,my, Pwm5NumLabels, ShowPwm5, Pwm5labelsFreq, PWMleft+80, PWMtop,  75, 15) ;
  // digital output mode
  Pwm6Mode = radioButtonSet(Pwm6Mode,mx,my, Pwm6NumLabels, ShowPwm6, Pwm6labels ,PWMleft, PWMtop+ 200,  100, 15) ;
  
  // Trigger: track the mouse level and update the trigger channel and level.  Note only one channel can trigger at one time
  if (TriggerMode!=0 && mx>GRAPHleft && mx<GRAPHleft+GRAPHwide+25)
  {  
    for (int ch = 0; ch < 2; ch++)
    {
      if ((ChannelActive[ch]) && (my>GRAPHtop[ch] && my< GRAPHtop[ch]+GRAPHhigh[ch]))
      {
        TriggerChannel = ch ;
        // Each pixel of the 256-pixel graph is 4 counts. For example, 64 px below the top ->
        // 1024-256 = 768.
        TriggerLevel = 1024-4*(my-GRAPHtop[ch]) ;  //  1024 for Top of the screen, 0 for bottom
        PixelTriggerLevel = my ;
      }
    }
    for (int ch = 2; ch<NCHANNELS; ch++){
      // The digital trigger window sits a quarter of the graph height lower than the graph. When
      // windows overlap, the later channel wins.
      if ((ChannelActive[ch]) && (my>GRAPHtop[ch]+GRAPHhigh[ch]/4 && my< GRAPHtop[ch]+GRAPHhigh[ch]+GRAPHhigh[ch]/4)) {   
        TriggerChannel = ch  ; 
        PixelTriggerLevel = GRAPHtop[ch]+GRAPHhigh[ch]-5 ;  //  Hold the bottom of the window
      }
    }
  }
  
  
} //end drawGUI

//////////////////////////////////////////////////////USB routines/////////////////////////////////////////

public void serialEvent(Serial myPort) { 
  //  Interrupt handler for serial port
  // Packets end with a zero byte; the count includes that terminator, so a packet of two or more
  // bytes carries a flag plus at least one byte.
  int bytesRead = myPort.readBytesUntil(0,UsbBuffer);
  nCharTotal+=bytesRead;
  if (bytesRead<2) return;        //  drop whatever noise might have gotten in         
  
  int mindex=0;
  byte flag=UsbBuffer[mindex++];
  
  // Receive status data from the PIC
  if (flag==16) {
    PicVersion = UsbBuffer[mindex++] & 0x3F ;
    PicDcdcCurrent = (UsbBuffer[mindex++]&0x3F) << 6 | UsbBuffer[mindex++]&0x3F ;
    // Every payload byte carries only its low 6 bits, so no payload byte can be the zero
    // terminator. Five groups give a 30-bit value; two groups give 12 bits, e.g. 0x05,0x20 ->
    // (5<<6)|32 = 352.
    PicMilliSeconds = (UsbBuffer[mindex++]&0x3F) << 24 | (UsbBuffer[mindex++]&0x3F) << 18 |(UsbBuffer[mindex++]&0x3F) <<12 | (UsbBuffer[mindex++]&0x3F) <<6 | UsbBuffer[mindex++]&0x3F ;
    PicDigitalCounter = (UsbBuffer[mindex++]&0x3F) << 24 | (UsbBuffer[mindex++]&0x3F) << 18 |(UsbBuffer[mindex++]&0x3F) <<12 | (UsbBuffer[mindex++]&0x3F) <<6 | UsbBuffer[mindex++]&0x3F ;
    println(PicDcdcCurrent);
    lastPacketTime=millis();
    // Frequency is measured over at least 500 ms of device time. For example, 250 counts over 500
    // ms gives 500 Hz.
    if (abs(PicMilliSeconds-LastPicMilliSeconds)>=500) {
      hertz=(1000.0F*(PicDigitalCounter-LastPicDigitalCounter))/(PicMilliSeconds-LastPicMilliSeconds);
      LastPicDigitalCounter=PicDigitalCounter;
      LastPicMilliSeconds=PicMilliSeconds;
    }
    // Low bit clear in the current word means the supply is on. The checkbox state follows the
    // device, not the other way round.
    if ((PicDcdcCurrent&1)==0 != DcdcStatus) {  // sync states if they have gotten out of wack
      DcdcStatus=(!DcdcStatus); 
      RedrawGui ++; 
    }
  }

  // Receive CHANNEL DATA from NUSCOPE
  if ((flag<0x10)&&(flag>0)) {
    DataReceived=1;
    // flag bits 0-2 tell which channels are present in the packet
    TraceIndex = (UsbBuffer[mindex++] & 0x3F) << 6 | UsbBuffer[mindex++] &0x3F;
    
    // Stop before the trailing zero byte. Each sample consumes two bytes for every channel bit set
    // in the flag.
    while(mindex<(bytesRead-1)) {

      // copy data directly into trace array
      if ((flag&1)!=0) Trace[TraceSerial][0][TraceIndex&TRACEMASK] = (UsbBuffer[mindex++] & 0x3F) << 6 | UsbBuffer[mindex++] &0x3F ; 
      if ((flag&2)!=0) Trace[TraceSerial][1][TraceIndex&TRACEMASK] = (UsbBuffer[mindex++] & 0x3F) << 6 | UsbBuffer[mindex++] &0x3F ;
      if ((flag&4)!=0) Trace[TraceSerial][2][TraceIndex&TRACEMASK] = (UsbBuffer[mindex++] & 0x3F) << 6 | UsbBuffer[mindex++] &0x3F ;
     // 1024 is one step above full scale, so draw() paints these samples red.
     if (!DcdcStatus) { Trace[TraceSerial][1][TraceIndex&TRACEMASK] =  Trace[TraceSerial][0][TraceIndex&TRACEMASK] =  1024; }   //  The scope is off, fill the analog traces with the offscale value
     
     
      TraceIndex++;         //  Increment Buffer Index

      // Check if we are at the end of a trace
      if ( (TraceIndex&TRACEMASK) == 0 ) {
        if ((SweepMode==0)||(SweepMode==1)) {      //  if continuous or single sweep mode, then draw this, wait for the next
          TraceDraw = TraceSerial;
          // On slow timebases the same buffer keeps loading while it is drawn, so the trace builds
          // up on screen.
          if (TimeBase>5)    //  only switch buffers if we aren't on the slow timebases
          {TraceSerial = (TraceSerial+1)&7;}   //    Loading into the next trace
        }
        // Freeze keeps cycling load buffers but skips the one being drawn, so the displayed trace
        // stays fixed.
        if (SweepMode==2) {     // modulo +1 for freeze
          TraceSerial=((TraceSerial+1)&7);
          if (TraceSerial==TraceDraw){TraceSerial=((TraceSerial+1)&7);}
        }  //  never load into the trace being drawn
        // A single sweep becomes freeze after one complete trace.
        if (SweepMode==1){ SweepMode=2; RedrawGui=1; }
      }


    } // end while

    // On slow timebases, blank a short gap just after the newest sample
   if ((TimeBase<5) && ((TraceIndex&TRACEMASK) > 0) && ((TraceIndex&TRACEMASK)<(TRACEMASK-3)) )
   {
     for (int index=(TraceIndex&TRACEMASK) ; index<(TraceIndex&TRACEMASK)+10; index++) {
       Trace[TraceSerial][0][index]=Trace[TraceSerial][1][index]=-1;}
   }


  } //  if ((flag<0x10)&&(flag>0))

} // serialEvent

public void draw() {

  // Skips whole frames, e.g. one second after connecting, so the connect message stays visible.
  if(DelayRequested>0)  {
    DelayRequested--;
    return;//  return to prevent drawing
  }

  if (RedrawGui>0) {
    // Mouse position (0,0) is far from every button, so this only repaints and changes no setting.
    drawGUI(0,0);
    RedrawGui=0;
  }

  if (USBconnected) { 

    ////////////////////////////////////////////////////////////////////////////////Draw graph area

    fill(255);  //clear screen
    stroke(255); 
    for (int ch=0; ch<NCHANNELS; ch++) {
      rect(GRAPHleft, GRAPHtop[ch], GRAPHwide, GRAPHhigh[ch]);
    } 
    rect(GRAPHleft+GRAPHwide+10, GRAPHtop[0], 15, PAGEhigh-GRAPHtop[0]) ; //  clear the trigger marker strip

    for (int ch=0; ch<2; ch++) {
      if (ChannelActive[ch]) draw2Axes(GRAPHleft, GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch], 50, 25);
    } 
    for (int ch=2; ch<NCHANNELS; ch++) {
      if (ChannelActive[ch]) draw1Axis(GRAPHleft, GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch], 50, 120);
    }

    // END clear screen
    strokeWeight(1);     

    /////////////////////////////////////////////start drawing
    if(ChannelActive[0]) {//draw analog channels 1
      for (int j = 0; j<GRAPHwide; j++) {
        stroke(0, 0, 255);
        if (TimeBase>15) stroke(128);
        if (Trace[TraceDraw][0][j]>=1024)  stroke(255, 0, 0);    //  Colors the line if offscale
        // Sample/4 maps 0..1023 onto the 256-pixel height, measured up from the bottom edge.
        point (j+GRAPHleft,GRAPHtop[0]+GRAPHhigh[0]-Trace[TraceDraw][0][j]/4);           //channel A
      }  // end j (512 values/screen)
    }//if an analog channel is active

    if(ChannelActive[1]) {//draw analog channels 2
      for (int j=0; j<GRAPHwide; j++) {    // draw line
        stroke(0, 0, 255);
        if (TimeBase>14) stroke(128);
        if (Trace[TraceDraw][1][j]>=1024) stroke(255, 0, 0);    //  Colors the line if offscale
        point (j+GRAPHleft,GRAPHtop[1]+GRAPHhigh[1]-Trace[TraceDraw][1][j]/4);           // channel B
      }
    } //end if analog channel 2

    for (int ch=2; ch<NCHANNELS; ch++) //draw digital channels
    {
      if (ChannelActive[ch]) { 
       if (TimeBase<=16) drawDigitalGraph(ch,1,1);  // wider steps on the fastest timebases
       if (TimeBase==17) drawDigitalGraph(ch,2,2);
       if (TimeBase==18) drawDigitalGraph(ch,5,3);
      }
    }//end for all digital channels


   if (TriggerMode!=0){
  if (TriggerChannel<2) {
    strokeWeight(1);
    stroke(255,160,160);  // red for triggering channel; draw a solid line
    line(GRAPHleft+5,PixelTriggerLevel, GRAPHleft+GRAPHwide-5, PixelTriggerLevel);  //  line across the graph
  }
  
  strokeWeight(3);
  stroke(255,100,100);  // red for triggering channel; draw a solid line
  line(GRAPHleft+GRAPHwide+10,PixelTriggerLevel, GRAPHleft+GRAPHwide+25, PixelTriggerLevel);  //  marker outside graph

   }
    
    //////////////////////////////////////////// Draw Menus
    strokeWeight(1);
    fill(255);   // clear the title bar
    noStroke();
    rect(0, 0, PAGEwide,15);  // Clear menu
    fill(100);                 // grey title text
    textAlign(LEFT, CENTER);
    // bytes per ms = kB per second, updated every 500 ms
    if (millis()>LastMillis+500) { 
      // Bytes per millisecond equals kB per second, averaged over at least 500 ms.
      kBps=(nCharTotal-LastnCharTotal)/(millis()-LastMillis) ; 
      LastnCharTotal=nCharTotal;
      LastMillis=millis(); 
    }
    text(" "+VERSION+" + firmware v."+ nf(PicVersion, 0)+" kBps="+nf(kBps, 0), 0, 0, 350, 15);

    fill(255);
    rect(FILENAMEleft,FILENAMEtop,200,15);
    if (filenamefade>0) { 
      // Counted in frames: "Writing" shows for the first half second, "Wrote" follows, and the
      // message clears after 10 seconds.
      if (filenamefade<FRAMERATE/2) { 
        fill(255,00,00); 
        text("Writing "+filename,FILENAMEleft,FILENAMEtop,200,15);
      } 
      else { 
        fill(128); 
        text("Wrote "+filename,FILENAMEleft,FILENAMEtop,200,15) ;
      }  
      if (filenamefade++>10*FRAMERATE) filenamefade=0; // fade out the message
    } 
    else { 
      fill(128); 
      text("[Q] Quit, [P] .png screen snap, [X] .txt data export",FILENAMEleft,FILENAMEtop,300,15) ;
    };

    fill(255); //clear sidebar labels
    rect(PWMleft, PWMtop-15, 150, 15);
    rect(PWMleft, PWMtop-15+200, 150, 15);
    rect(COUNTERleft, COUNTERtop, 150, 15);
    fill(0);
    textAlign(LEFT, CENTER);
    text("Function Generator", PWMleft, PWMtop-15, 150, 15);  //settings label for sidebar
    text("Output do", PWMleft, PWMtop-15+200, 150, 15);  //settings label for sidebar
    text("Counter "+nf(hertz, 0, 1)+" Hz", COUNTERleft, COUNTERtop, 150, 15);  //counter input frequency

    stroke(1);
    fill(255);
    rect(DCDCleft+25, DCDCtop+24, 60, 10);  // min(map(a,b,c,d,e),f) sets an upper limit
    fill(200);
    // Lower readings give a longer bar: 1350 -> 0 px, 800 -> 60 px, 1075 -> 30 px. Width is capped
    // at 60.
    rect(DCDCleft+25, DCDCtop+24, min(map(PicDcdcCurrent,1350, 800,  0,60),60), 10);

    // send the current settings to the scope
    SendPacketToPic();

    if (DataReceived>0) {
      fill(255,180,180);
      DataReceived--;
    } 
    else{ fill(180); } 

    stroke(1);  // Shape edge color
    ellipse(HOTDOTleft,HOTDOTtop,10,10);

    // Only status packets refresh lastPacketTime. After 1.5 s without one, the scope is put in its
    // slowest, frozen state.
    if ((millis()-lastPacketTime)>1500)  {
      LostComm=1;
      TimeBase = 0;
      TriggerMode = 0;
      SweepMode=2; 
      USBRATE=0; 

      SendPacketToPic();    // Send scope a shutdown packet
      // Busy-wait 100 ms so the shutdown packet leaves before anything else runs.
      int until=millis()+100; 
      while (millis()<until) {} ;      
    }

    if (LostComm>0) {
      fill(230);stroke(0);      
      rect(0, 0, screenW, screenH);
      fill(0);
      textAlign(CENTER, CENTER);
  text("Scope communication lost.  Wrong port selected, or your circuit has a short.  Press Q to close this window, unplug your scope, and check for shorts. Replug the scope and try again.",
      0, PAGEhigh/2, PAGEwide, 20);
    }

  } // end if (USBconnected)

  if (ShutDown>0) {
    fill(230);stroke(0);      
    rect(0, 0, screenW, screenH);
    fill(0);
    textAlign(CENTER, CENTER);
    text("Scope paused; thanks for using Q.  OK to close this window.",0,PAGEhigh/2,PAGEwide,20) ;
    // The pause message is painted on the same frame that exit is called.
    exit();
  }

} //draw


public void drawDigitalGraph(int ch, int step, int width) {
  int baseline = GRAPHtop[ch] + GRAPHhigh[ch]; 
  stroke(128, 128, 255);
  fill(128, 128, 255);

  // loop through data points to draw each square
  for (int j=0; j<GRAPHwide/step; j++) {
    // Channel ch uses bits ch-2 and ch+4 of the digital word; for example, Digital 1 uses bits 0
    // and 6. Nothing is drawn when the low bit is clear and the high bit is set.
    int zero = (Trace[TraceDraw][2][j] >>ch-2)&1;
    int one =  (Trace[TraceDraw][2][j] >>ch+4)&1;
      if((zero!=0) || (one!=1)){
          if(one==0) rect((step*j)+GRAPHleft, baseline - 11, width, 5);   // TOP SQUARE
          if(zero==1) rect((step*j)+GRAPHleft, baseline - 5, width, 5);  // BOTTOM SQUARE
      }
  } // end j
}




public void draw2Axes(int x, int y, int wide, int high, int xstep,int ystep) {
  // draw graph axes from x,y (in pixels) to x+wide, y+high
  // can rescale pixel coords to absolute coords by subtracting x pixels, dividing by xstep, and flipping numbers

  int ya;
  int s,t; //loop index

  pushMatrix();           // Make sure we push the matrix previous to this
  stroke(200);
  strokeWeight(1);
  translate(x,y);

  // draw the X-axis
  line(-1,-1,wide+2,-1);
  line(-1,high+1,wide+2,high+1);
  for (s=0; s<=wide;s+=xstep) {
    line(s,-6,s,-1);
    line(s,high+1,s,high+6);
  }
  
  // draw the Y-axes
  line(-1,-1,-1,high+2);
   line(wide+1,-1,wide+1,high+2);
  if (ystep > 0) {
    // Ticks run symmetrically around the centre line. With 256 px and step 25: t = -5..5, so y
    // runs from 3 to 253.
    s=high/ystep;
    for(t=-s/2; t<=s/2; t++)
    {
      ya=high/2+t*ystep;    // tick marks around the centre line
      line(-6,ya,-1,ya);
      line(wide+1,ya,wide+6,ya);
    }
    line(-1,high/2,wide+2,high/2);
  }
  popMatrix();
} // end draw2Axes

public void draw1Axis(int x, int y, int wide, int high, int xstep, int offset) {
  // draw the bottom axis with ticks from x,y (in pixels) to x+wide, y+high

  int u;//loop index

  stroke(200);
  strokeWeight(1);
  
  pushMatrix();
  translate(x,y); 
  line(0,high,wide,high);
  for (u=0; u<=wide; u+=xstep) {
    line(u,high,u,high+5);
  }
  popMatrix();
}

//  mouse control
public void mouseClicked() {
  if (USBconnected) drawGUI(mouseX, mouseY) ;

    if (PortsShown>0) {
      if ((mouseX>150) && (mouseX<350))
      { 
          for (int port=0; port< PortsShown; port++) {
            // The row geometry must match setup: boxes at 105+25*port, 20 pixels high.
            if ((mouseY>105+25*port) && (mouseY<125+25*port)) {
              try { 
                // The port opens at a fixed 115200, whatever USBRATE is set to.
                usbPort = new Serial(this, Serial.list()[port], 115200);
                println(Serial.list()[port]); //Prints what port we're using
                // serialEvent then fires once per zero-terminated packet.
                usbPort.bufferUntil(0);  //buffers all characters until a zero byte
                usbPort.clear();
                fill(255);  rect(150, 75+25*PortsShown, 200 ,25);
                fill(0);  text("CONNECTED OK", 150, 75+25*PortsShown, 200, 25) ;
                text("Please use Q to quit.  X for data export (.txt file)  P for image (.png file)", 150, 100+25*PortsShown, 400, 25) ;  
                DelayRequested=FRAMERATE;
                PortsShown=0; // erase, having attached
                USBconnected = true; 
                lastPacketTime=millis();
              } 
              catch(Exception e) { exit();}
            } //if ((mouseY>105+25*port)
          } //for (int port=0
      }  //if ((mouseX>150)
      drawGUI(0, 0) ;
    } // if (PortsShown>0) 
  } //void mouseClicked()



// Packet to the PIC: 0x01 start byte, 18 setting bytes each offset by 64, 0x02 end byte

public void SendPacketToPic()  //Function that performs the actual serial communication
{
  int neg5Vstatus;

  if (Neg5VStatus)
    neg5Vstatus=1;
  else
    neg5Vstatus=0;

  if (USBconnected) {
    int activeChan=0; 
    if (ChannelActive[0] ) activeChan++;
    if (ChannelActive[1] ) activeChan+=2;
    // Any digital channel turns on the single digital bit.
    if ((ChannelActive[2] )|(ChannelActive[3] )|(ChannelActive[4])|(ChannelActive[5])|(ChannelActive[6])|(ChannelActive[7])) activeChan+=4;
    
    usbPort.write(1) ;   delay(1);
    // Each setting is sent as 64 + value. Values 0..63 become 64..127, so they can never look like
    // the 1 start byte or the 2 end byte.
    usbPort.write(64+Sensitivity[0]) ;   delay(1);
    usbPort.write(64+Sensitivity[1]) ;   delay(1);
    usbPort.write(64+SweepMode) ;      delay(1);
    usbPort.write(64+TimeBase) ;    delay(1);
    usbPort.write(64+TriggerMode) ; delay(1);
    usbPort.write(64+TriggerChannel) ;     delay(1);
    // The 10-bit trigger level is split into two 5-bit halves. For example, 600 -> 18 and 24 ->
    // bytes 82 and 88.
    usbPort.write(64+(TriggerLevel>>5&0x1F)) ; delay(1);
    usbPort.write(64+(TriggerLevel&0x1F)) ; delay(1); 
    usbPort.write(64+activeChan) ; delay(1); // Channels active
    usbPort.write(64+Pwm5Mode) ;   delay(1);
    // The 6-bit field divides the rate by 4000. The clamp in setup keeps it within range:
    // 252000/4000 = 63, and 20000 -> 5. USBRATE=0 sends 0.
    usbPort.write(64+(0x3F&USBRATE/4000)) ; delay(1);
    // Only the parity of the toggle count is sent, so each checkbox change flips the bit once.
    usbPort.write(64+(ChangeDcdcStatus&1)) ; delay(1);
    usbPort.write(64+Pwm6Mode); delay(1);
    usbPort.write(64); delay(1);
    usbPort.write(64); delay(1);
    usbPort.write(64+Pwm5Freq); delay(1);    //  PWM5 frequency
    usbPort.write(64+neg5Vstatus); delay(1);    //  -5V supply always on
    usbPort.write(64); delay(1);    //  spare
    usbPort.write(2) ; delay(1);   // end of packet
  }    // end if USBconnected
}

// Key presses in scope mode
public void keyPressed() 
{
  RedrawGui=1;

  // output hotkeys 0 and 1
  if ((key&0x7F)==0x30) { 
    Pwm6Mode=0; // 0
  } 
  else if ((key&0x7F)==0x31) { 
    Pwm6Mode=1; // 1
  } 
  else if ((key&0x1F)=='C'-0x40) { 
    SweepMode=0;
  } // sweepmode continuous (^C)
  else if ((key&0x1F)=='S'-0x40) { 
    SweepMode=1;
  } // sweepmode single (^S)
  else if ((key&0x1F)=='F'-0x40) { 
    SweepMode=2;
  } // sweepmode freeze (^F)
  else if ((key&0x1F)=='R'-0x40) { 
    TriggerMode=0;
  } // free run 
  else if ((key&0x1F)=='U'-0x40) { 
    TriggerMode=1;
  } // trigger rising (^U)
  else if ((key&0x1F)=='D'-0x40) { 
    TriggerMode=2;
  } // trigger falling (^D)
  else if ((key&0x1F)=='Q'-0x40) { // Quit, slow down and shut off the device
    // The device gets the same shutdown settings as on lost communication. draw() then shows the
    // message and exits.
    ShutDown=1; 
    TimeBase = 0;
    TriggerMode = 0;
    SweepMode=2; 
    USBRATE=0; 
    SendPacketToPic();
    int until=millis()+100; 
    while (millis()<until) {};      
  }  else if ((key&0x1F)=='P'-0x40) { //write screen shot to file 
    datestring = String.valueOf(10000*year()+100*month()+day());
    timestring = String.valueOf(100000*hour()+1000*minute()+10*second()+millis()/100%10);
    if (timestring.length() == 6) timestring = "0" + timestring; //for times between 00:00:00 and 09:59:59
    filename = "nuScope_" + datestring + "_" + timestring + ".png"; 
    filenamefade=1; 
    save(filename);
  } 
  else if ((key&0x1F)=='X'-0x40) { // write trace to text file 
    datestring = String.valueOf(10000*year()+100*month()+day());
    timestring = String.valueOf(100000*hour()+1000*minute()+10*second()+millis()/100%10);
    if (timestring.length() == 6) timestring = "0" + timestring; //for times between 00:00:00 and 09:59:59
    filename = "nuScope_" + datestring + "_" + timestring + ".txt"; 
    filenamefade=1; 
    for (int j = 0; j < 512; j++)              // write all traces to text file
    {
      // 50 pixels per time division gives time = j*s/div/50. 512 is the centre, and 100 counts
      // make one vertical division (25 px * 4). For example, 612 at 1v/div -> 1.0 V.
      exporttext[j] = String.valueOf(j*SecondsPerDivision[TimeBase]/50.0F)+"\t"
        +String.valueOf((Trace[TraceDraw][0][j]-512)*VoltsPerDivision[Sensitivity[0]]/100.0F)+"\t"
        +String.valueOf((Trace[TraceDraw][1][j]-512)*VoltsPerDivision[Sensitivity[1]]/100.0F)+"\t"
        +String.valueOf(Trace[TraceDraw][2][j]&0x1)+"\t"
        +String.valueOf((Trace[TraceDraw][2][j]&0x2)>>1)+"\t"
        +String.valueOf((Trace[TraceDraw][2][j]&0x4)>>2)+"\t"
        +String.valueOf((Trace[TraceDraw][2][j]&0x8)>>3)+"\t"
        +String.valueOf((Trace[TraceDraw][2][j]&0x10)>>4)+"\t"
        +String.valueOf((Trace[TraceDraw][2][j]&0x20)>>5)
        ;
    }
    saveStrings(filename, exporttext);
  }
}   //keyPressed




public int radioButtonSet(int buttoninput, int mx, int my, int numbuttons, boolean[] showbutton, String[] labels, int topleft_x, int topleft_y, int dx, int dy){ //pass radio button array and variable to set
  int i;
  textAlign(LEFT, CENTER);
  strokeWeight(1);
  stroke(255);
  fill(255); 
  rect(topleft_x, topleft_y, dx, numbuttons*dy);  //leftmost of empty area

  for(i=0; i<numbuttons; i++){               //display labels
    strokeWeight(1);
    stroke(255);
    if(showbutton[i]) fill(0) ; 
    else fill(128);
    text(labels[i], topleft_x+20, topleft_y+i*dy, dx-20, 20);             // label pushed 20px right
    // Check if the mouse was clicked on a button
    if (showbutton[i]) { 
      // A click within 10 px of a dot selects that button. With no hit, the previous selection is
      // returned unchanged.
      if (dist(topleft_x+10, topleft_y+i*dy+10, mx, my)<10) {
        buttoninput = i; 
      } // dist measures distance
    }
  } //end loop that draws labels

  // now fill all the dots again
 
  for(i=0; i<numbuttons; i++) {
    if (showbutton[i]) {//if this button is to be displayed...
      strokeWeight(1.0F);
      stroke(0);
      fill(255);
      ellipse(topleft_x+10, topleft_y+i*dy+10, 10, 10);
      if (i==buttoninput) {
        fill(0);
        ellipse(topleft_x+10, topleft_y+i*dy+10, 5, 5);
      }
    }
  } //end loop that draws bullets
  return(buttoninput) ;
}//end radiobutton

public boolean checkBox(boolean buttoninput, int mx, int my, int buttonnumber, boolean showbutton, String label, int topleft_x, int topleft_y, int dx, int dy){ //pass checkbox state and variable to set
  textAlign(LEFT, CENTER);
  strokeWeight(1);
  stroke(255);
  fill(255);
  rect(topleft_x, topleft_y, dx, dy); 

  fill(0);                                           
  text(label, topleft_x+20, topleft_y, dx-20, 20);             // label pushed 20px right

  if (showbutton) {  
    // A click within 12 px of the box centre toggles it. Hidden boxes never toggle.
    if (dist(topleft_x+10, topleft_y+10, mx, my)<12) buttoninput= !buttoninput ; 
  }// Check if the mouse was clicked on the box so that we can change button state

  stroke(0);

  if (showbutton) {  //if this button is to be displayed...
    fill(255);
    rect(topleft_x+4, topleft_y+4, 12, 12);
    if (buttoninput) {
      fill(0);  
      strokeWeight(1.0F);
      line(topleft_x+4, topleft_y+4, topleft_x+16 , topleft_y+16);
      line(topleft_x+16, topleft_y+4, topleft_x+4, topleft_y+16);
      strokeWeight(1.0F);
    }
  }
  return(buttoninput);
}

static public void main(String[] passedArgs) {
        PApplet.main(new String[] { "--bgcolor=#F0F0F0", "nuScope2_2" });
    }
}
