/*
 * Runs a full-screen radar animation: a render thread draws a cover image for five seconds, then
 * each frame paints a background, a scrolling random waveform with random numbers, a dial rotated
 * by the compass heading, fading ghost markers and a turning sweep. Ghost positions come from
 * fixed coordinate tables picked by the clock's second and hour. On each one-second tick they step
 * by small fixed offsets with even odds, and a ghost is dropped when a step would take it past
 * max; an empty list is refilled after ten seconds. The orientation callback writes the heading
 * into a static field that the render thread reads every frame, and the ghost list, waveform
 * buffer and sweep angle are shared by the activity, the Radar view and its thread. Banner and
 * interstitial ads load at start, and the first Back press shows the interstitial through a
 * Handler.
 */
package app.ghost.detector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Also serves as the orientation listener: onResume registers it and onStop unregisters it.
 */
public class GhostRadarActivity extends Activity implements SensorListener {
	
	private AdView adView;
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final String MY_AD_UNIT_ID_GRANDE = "ca-app-pub-0000000000000000/1111111111";
	/**
	 * Static so that the static displayInterstitial can reach it from the Handler callback; it
	 * stays null until onCreate builds it, which is why displayInterstitial checks it.
	 */
	public static InterstitialAd interstitial;
	
	private static final int DIALOG_INFO = 0;
	private static final int DIALOG_INFO_MENU = 1;
	private static final int DIALOG_SALIR = 3;
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	
	/**
	 * Numbers shown in the left readout column; the render thread replaces both on each one-second
	 * tick, ran1 as the square root of a uniform random value and ran2 as a plain one.
	 */
	public static double ran1=0.0;
	public static double ran2=0.0;
	
	
	int anchoPantalla;
	int altoPantalla;
	
	/**
	 * Start of the current one-second window in which pintarFPS counts frames.
	 */
	long tFPSAnterior;
	
	/**
	 * Left edge of the waveform strip; together with anchoSensor it spans the whole screen width.
	 */
	public int posXSensor0;
	public int anchoSensor;
	
	/**
	 * Set in pintarSensor when any ghost is visible, which switches the waveform to larger swings.
	 */
	public boolean tirarPulso;
	
	/**
	 * Static flag that lets only the first Radar build a RadarThread and only the first
	 * surfaceCreated start it; it stays true until onDestroy kills the process.
	 */
	public  static  boolean appEjecutada;
    private Paint mPaint = new Paint();
    private Paint verde = new Paint();
    private Paint azul = new Paint();
	private Paint pBlanco = new Paint();
    private Paint iPaint = new Paint();
    private Paint pRojo = new Paint();
	Bitmap radar;
	Bitmap barrido;
	Bitmap fantasma;
	Bitmap fantasmaC;
	Bitmap fantasmaM;
	Bitmap fantasmaG;
	Bitmap fondo;
	
	Bitmap caratula;
	
	/**
	 * Horizontal pixel spacing between consecutive waveform samples.
	 */
	public int interbaloSensor;
	/**
	 * Waveform offsets of fixed length anchoPantalla/3; each frame appends one sample and drops
	 * the oldest, so the trace scrolls left.
	 */
	ArrayList <Integer> datos;
	
	/**
	 * Heading in degrees, written by onSensorChanged and read every frame by the render thread to
	 * rotate the dial and offset ghost angles.
	 */
	private static float valorBrujula;
	/**
	 * Alpha of the last visible ghost in list order, used by pintarSensor to pick the waveform
	 * amplitude.
	 */
	public float _transparencia1;
	
	/**
	 * Sweep angle in degrees, advanced 3 per frame and reset to 0 at 360.
	 */
	int anguloBarrido=0;
	/**
	 * Flipped every frame so successive waveform samples alternate in sign.
	 */
	boolean esPositivo=true;

	/**
	 * Ghost coordinate bounds in pixels from the radar centre: a step that would make either
	 * absolute coordinate reach max removes the ghost, and min is added to table values that fall
	 * below it.
	 */
	int max;
	int min;
	/**
	 * Holds up to three ghosts; crearFantasmas fills it, actualizarFantasmas moves and removes
	 * entries, and pintarFantasmas draws them.
	 */
	ArrayList<Fantasma> fantasmas;
	
	int fps;
	int fpsAux;
	
	private SensorManager mSensorManager;
	/**
	 * True until the first Back press of this activity, so the interstitial is requested at most
	 * once per launch.
	 */
	static boolean mostrarPubli;
	
	Handler manejador;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,     
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        anchoPantalla = metrics.widthPixels;
        altoPantalla = metrics.heightPixels;
        
        mostrarPubli=true;
        
        
        posXSensor0 = 0;
        anchoSensor = anchoPantalla;
        
        // One sample per three pixels of width, all zero, so the trace starts flat.
        datos = new ArrayList<Integer>();
        for(int i=0;i<anchoPantalla/3;i++){
        	datos.add(0);
        }
        
        // With posXSensor0 at 0 this is width divided by width/3, e.g. 1080 / 360 = 3 pixels per
        // sample.
        interbaloSensor= (posXSensor0+anchoSensor)/datos.size();
        
        System.out.println("GHOST RADAR---------------------------:ancho Pantalla:"+anchoPantalla);
        // Integer arithmetic giving roughly width/(2*sqrt 2); for width 1080: 540*1080/2/2 =
        // 145800, square root 381, minus 108 gives max 273, and min below becomes 90.
        max = (int)Math.sqrt((anchoPantalla/2*anchoPantalla/2/2));
        max=max-(anchoPantalla/10);
        min = anchoPantalla/12;
        System.out.println("GHOST RADAR---------------------------:max:"+max);
        
        // Sets mostrarAyuda, which decides whether the help dialog opens further down.
        cargarConfiguracion();
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        setContentView(R.layout.main);
        
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        LinearLayout contenedor = findViewById(R.id.contenedor);
        
        verde.setColor(Color.GREEN);
        // Text size scales with width, e.g. 54 px on a 1080-pixel-wide screen.
        verde.setTextSize(anchoPantalla/20);
        verde.setTextAlign(Paint.Align.CENTER);
        
        azul.setColor(Color.BLUE);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        iPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        pBlanco.setColor(Color.WHITE); 
        pBlanco.setFlags(Paint.ANTI_ALIAS_FLAG);
        
        pRojo.setColor(Color.RED);
        pRojo.setFlags(Paint.ANTI_ALIAS_FLAG);
        pRojo.setTextSize(anchoPantalla/20);
        pRojo.setTextAlign(Paint.Align.CENTER);
        
        // Radar, cover and sweep are scaled to a width-by-width square so they fit across the
        // screen; the background is scaled to the full screen.
        radar = BitmapFactory.decodeResource(getResources(), R.drawable.radar);
        radar = Bitmap.createScaledBitmap(radar, anchoPantalla, anchoPantalla, true);
        
        caratula = BitmapFactory.decodeResource(getResources(), R.drawable.caratula);
        caratula = Bitmap.createScaledBitmap(caratula, anchoPantalla, anchoPantalla, true);
        
        fondo = BitmapFactory.decodeResource(getResources(), R.drawable.fondo);
        fondo = Bitmap.createScaledBitmap(fondo, anchoPantalla, altoPantalla, true);
        
	    barrido = BitmapFactory.decodeResource(getResources(), R.drawable.barrido2);
        barrido = Bitmap.createScaledBitmap(barrido, anchoPantalla, anchoPantalla, true);
        
	    // One ghost image at three sizes matching the size codes 0, 1 and 2 in pintarFantasmas:
	    // width/12, width/10 and width/8.
	    fantasma = BitmapFactory.decodeResource(getResources(), R.drawable.fantasma2);
        fantasmaC = Bitmap.createScaledBitmap(fantasma, anchoPantalla/12, anchoPantalla/12, true);
        fantasmaM = Bitmap.createScaledBitmap(fantasma, anchoPantalla/10, anchoPantalla/10, true);
        fantasmaG = Bitmap.createScaledBitmap(fantasma, anchoPantalla/8, anchoPantalla/8, true);
        
        anguloBarrido=0;
		// Building the Radar builds the RadarThread, whose constructor fills the ghost list before
		// any frame is drawn.
		contenedor.addView(new Radar(getApplicationContext()));
		if(mostrarAyuda) showDialog(DIALOG_INFO);
		
		// Created here on the main thread, so the Handler runs its callback there when
		// onBackPressed posts to it.
		this.crearHandler();
		
        // Look up the AdView as a resource and load a request.
	    adView = findViewById(R.id.adView);
	    // One request object serves both the banner and the interstitial.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(MY_AD_UNIT_ID_GRANDE);
	    
	    // A VerifyError from loadAd is swallowed, so the activity keeps running without an
	    // interstitial.
	    try {
		    interstitial.loadAd(adRequest);
	    } catch (VerifyError e) {
	    	
	    }
    }

    /**
     * Every message, whatever its code, shows the interstitial; returning false lets the Handler's
     * own empty handleMessage run afterwards.
     */
    private void crearHandler() {
    	manejador = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				GhostRadarActivity.displayInterstitial();						
				return false;
			}
		});
	}

	/**
	 * Does nothing unless the interstitial exists and has finished loading.
	 */
	public static void displayInterstitial() {
    	System.out.println("PUBLICIDAD GRANDE...");
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial != null && interstitial.isLoaded()) {
        	interstitial.show();
        }
    }
    
	/**
	 * SurfaceView drawn by a RadarThread; every radar frame goes through ejecutandoRadar.
	 */
	public class Radar extends SurfaceView implements SurfaceHolder.Callback {

		private RadarThread _thread;
		
		public Radar(Context context) {
			super(context);
			// A second Radar in the same process gets no callback and no thread, because
			// appEjecutada is already set.
			if(!appEjecutada){
				getHolder().addCallback(this);
				_thread = new RadarThread(getHolder(), this);
				
			}
		}
	
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	
		public void surfaceCreated(SurfaceHolder holder) {
			System.out.println("GHOST RADAR---------------------------:surfaceCreated: "+appEjecutada);
			if(!appEjecutada){
				appEjecutada=true;
				// _run is set before start so the loop condition holds on the thread's first
				// check.
				_thread.setRunning(true);
				if(!_thread.isAlive()){
			    	// isAlive covers the usual case; the catches absorb start() being called on a
			    	// thread that has already run.
			    	try {
			    		_thread.start();
			    	} catch (IllegalStateException e) {
			    		
			    	}
					catch(IllegalThreadStateException e){}
			    }
			}


	        
		}
	
		public void surfaceDestroyed(SurfaceHolder holder) {
			System.out.println("GHOST RADAR---------------------------:surfaceDestroyed: "+appEjecutada);

		}

		/**
		 * Order matters because canvas transforms accumulate: background and waveform use screen
		 * coordinates, pintarRadar then moves the origin to the screen centre and rotates by minus
		 * the heading, ghosts are drawn in that frame, and the sweep adds its own rotation last.
		 */
		public void ejecutandoRadar(Canvas c) {
			pintarFondo(c);
			pintarSensor(c);
			pintarRadar(c);
			pintarFantasmas(c);
			pintarBarrido(c);
		}

		/**
		 * Counts frames; once a second has passed it moves the count into fpsAux, which is the
		 * number drawn.
		 */
		private void pintarFPS(Canvas canvas) {

			long tActual = System.currentTimeMillis();
			if((tActual-tFPSAnterior)>=1000){
				tFPSAnterior = tActual;
				fpsAux = fps;
				fps=0;
			}else{
				fps++;
			}
			mPaint.setColor(Color.WHITE);
			canvas.drawText(""+fpsAux,100,30,mPaint);

		}

		private void pintarBarrido(Canvas c) {
			if(c!=null){
				// Rotating back by the heading cancels pintarRadar's rotation, so the sweep turns
				// at anguloBarrido in screen terms while the dial and ghosts follow the compass.
				c.rotate(valorBrujula);
				c.rotate(anguloBarrido);
				c.drawBitmap(barrido,-barrido.getWidth()/2,-barrido.getHeight()/2, iPaint);
				// 3 degrees per frame gives one full turn every 120 frames.
				anguloBarrido+=3;
				if(anguloBarrido>=360){
					anguloBarrido=0;
					// Clearing pasoBarra at each full turn lets every ghost be detected again once
					// per revolution.
					for(int i=0;i<fantasmas.size();i++){
						fantasmas.get(i).setPasoBarra(false);
					}
				}
			}
		}

		/**
		 * Builds one new waveform sample and the four readout numbers for this frame, then redraws
		 * the whole trace from datos.
		 */
		private void pintarSensor(Canvas c) {
			
			esPositivo = !esPositivo;
			
			float incremento = 0.3f;
			tirarPulso=false;
			
			// When several ghosts are visible, the alpha kept is that of the last one in the list.
			for(int i=0;i<fantasmas.size();i++){
				if(fantasmas.get(i).isMostrado()){
					tirarPulso=true;
					_transparencia1=fantasmas.get(i).getTransparencia();
				}
			}
				int sum=0;
	            if(tirarPulso){
	            	// Amplitude steps down as the ghost fades: 255 gives 10, (230,250] gives 8,
	            	// (200,220] 6, (160,180] 4, (120,140] 2, (80,100] 1; alphas in the gaps or
	            	// below keep 0.3.
	            	if(_transparencia1==255){
		    				 incremento=10f;
		    				 
		    		}else if(_transparencia1<=250 && _transparencia1 > 230 ){
		    				incremento=8f;
		    				 
		    		}else if(_transparencia1<=220 && _transparencia1 > 200 ){
		    				incremento=6f;
		    				 
		    		}else if(_transparencia1<=180 && _transparencia1 > 160 ){
		    				incremento=4f;
		    				 
		    		}else if(_transparencia1<=140 && _transparencia1 > 120 ){
		    				incremento=2f;
		    				 
		    		}else if(_transparencia1<=100 && _transparencia1 > 80 ){
		    				incremento=1f;
		    		}
		            				 
	            }

				if(!esPositivo){
					incremento = -incremento;
				}
				
      				// Math.random()%8 equals Math.random() because it is below 1, so the sample is
      				// incremento times a factor in [0,1) times width/30, truncated to int; for
      				// width 1080, incremento 10 and factor 0.5 give 180, while 0.3 yields at most
      				// 10.
      				sum+=incremento*(Math.random()%8)*anchoPantalla/30;
	            
	            
	 	            		
				// valor1 and valor2 change every frame; valor3 and valor4 only change on the
				// thread's one-second tick. Each is cut to 10 characters.
				String valor1 = (""+Math.sqrt(Math.random()));
				String valor2 = (""+Math.random());
				String valor3 = (""+ran1);
				String valor4 = (""+ran2);
				
				if(valor1.length()>10)
					valor1=valor1.substring(0, 10);
				if(valor2.length()>10)
					valor2=valor2.substring(0, 10);
				if(valor3.length()>10)
					valor3=valor3.substring(0, 10);
				if(valor4.length()>10)
					valor4=valor4.substring(0, 10);
			// A null canvas makes these calls throw; the exception is ignored and the frame skips
			// the text.
			try{	
				c.drawText(valor1,anchoPantalla-anchoPantalla/4,altoPantalla/20+altoPantalla/10,verde);
				c.drawText(valor2,anchoPantalla-anchoPantalla/4,altoPantalla/20*2+altoPantalla/10,verde);
				c.drawText(valor3,(anchoPantalla/4),altoPantalla/20+altoPantalla/10,verde);
				c.drawText(valor4,(anchoPantalla/4),altoPantalla/20*2+altoPantalla/10,verde);
			}catch(NullPointerException e){
				
			}

				int dato = sum;
				
				// Only downward values are clamped; for height 1920 the floor is -116, while
				// positive samples are unbounded.
				if(dato<-altoPantalla/16.5333f){
					dato=(int) (-altoPantalla/16.5333f);
				}
				// Adding before removing keeps the list length constant at anchoPantalla/3.
				datos.add(dato);
				datos.remove(0);
				for(int i=1;i<datos.size();i++){
					try{
						// Baseline is height/1.1 (1745 for height 1920); positive samples plot
						// below it because screen y grows downward.
						c.drawLine(posXSensor0+interbaloSensor*(i-1), (int)(altoPantalla/1.1f)+datos.get(i-1), posXSensor0+interbaloSensor*i, (int)(altoPantalla/1.1f)+datos.get(i),verde);
					}catch(NullPointerException e){
						
					}
				}
		}

		/**
		 * Runs in the centred, compass-rotated frame: a ghost lights up when the sweep passes its
		 * angle, then fades by 5 alpha per frame, 51 frames from 255 to 0, with its distance label
		 * and a line back to the centre.
		 */
		private void pintarFantasmas(Canvas c) {

			if(c!=null){
				
				for(int i=0;i<fantasmas.size();i++){
					double angulo = dameGrados(fantasmas.get(i));
					
					// Adding 360 minus the heading puts the ghost angle in the sweep's screen
					// frame; e.g. ghost 135 with heading 90 gives 405, wrapped to 45, so the sweep
					// detects it past 45 degrees.
					double anguloMio = 360-GhostRadarActivity.valorBrujula;
					angulo+=anguloMio;
					if(angulo>360) angulo-=360;
					if(!fantasmas.get(i).isPasoBarra()){
						// Detection needs the sweep to be strictly past the angle and the ghost
						// not yet detected this revolution.
						if(anguloBarrido>angulo){
							fantasmas.get(i).setTransparencia(255);
							fantasmas.get(i).setMostrado(true);
							fantasmas.get(i).setPasoBarra(true);
						}
					}
					
					if(fantasmas.get(i).getTransparencia()<=0){
						fantasmas.get(i).setMostrado(false);
					}
					if(fantasmas.get(i).isMostrado()){
						// Fading happens before drawing, so a freshly detected ghost is first
						// drawn at alpha 250.
						fantasmas.get(i).setTransparencia((int)fantasmas.get(i).getTransparencia()-5);
						mPaint.setColor(Color.argb((int)fantasmas.get(i).getTransparencia(), 0, 255, 0));
						if(fantasmas.get(i).getTransparencia()>=0){
							// The square root is truncated before doubling; e.g. position
							// (120,160) gives 200*2 = 400 cm and 400/30.48 = 13 ft.
							int distancia = (int) Math.sqrt(fantasmas.get(i).getPosX()*fantasmas.get(i).getPosX()+
				     			fantasmas.get(i).getPosY()*fantasmas.get(i).getPosY())*2;
							c.drawText(distancia+" cm - "+(int)(distancia/30.48)+"ft", fantasmas.get(i).getPosX(), fantasmas.get(i).getPosY(), pRojo);
							switch(fantasmas.get(i).getTamanio()){
								case 0:
									c.drawBitmap(fantasmaC,fantasmas.get(i).getPosX(), fantasmas.get(i).getPosY(), mPaint);
									pBlanco.setColor(Color.argb((int)fantasmas.get(i).getTransparencia(), 255,255,255));
									// The line runs from the bitmap centre to (0,0), which after
									// pintarRadar's translate is the radar centre.
									c.drawLine(fantasmas.get(i).getPosX()+fantasmaC.getWidth()/2, fantasmas.get(i).getPosY()+fantasmaC.getHeight()/2, 0, 0, pBlanco);
									break;
								case 1:
									c.drawBitmap(fantasmaM,fantasmas.get(i).getPosX(), fantasmas.get(i).getPosY(), mPaint);
									pBlanco.setColor(Color.argb((int)fantasmas.get(i).getTransparencia(), 255,255,255));
									c.drawLine(fantasmas.get(i).getPosX()+fantasmaM.getWidth()/2, fantasmas.get(i).getPosY()+fantasmaM.getHeight()/2, 0, 0, pBlanco);
									break;
								case 2:
									c.drawBitmap(fantasmaG,fantasmas.get(i).getPosX(), fantasmas.get(i).getPosY(), mPaint);
									pBlanco.setColor(Color.argb((int)fantasmas.get(i).getTransparencia(), 255,255,255));
									c.drawLine(fantasmas.get(i).getPosX()+fantasmaG.getWidth()/2, fantasmas.get(i).getPosY()+fantasmaG.getHeight()/2, 0, 0, pBlanco);
									break;
							}
						}
					}
				}
			}


		}

		/**
		 * Turns a ghost position into a 0-360 degree bearing for comparison with the sweep.
		 */
		private double dameGrados(Fantasma fantasma) {
			double anguloX = fantasma.getPosX()/fantasma.getPosY();
			
			// atan of x/y lies between -90 and 90; a zero y gives an infinite float ratio and so
			// 90 or -90, and x and y both zero give NaN, which no sweep comparison matches.
			anguloX=Math.atan(anguloX);
			anguloX = Math.toDegrees(anguloX);
			
			// Positive x adds 90 and negative x adds 270: (100,100) gives 45+90 = 135, (100,-100)
			// gives -45+90 = 45, (-100,100) gives 225, (-100,-100) gives 315. A zero coordinate
			// gets no offset.
			if(fantasma.getPosX()>0&&fantasma.getPosY()<0){
				anguloX+=90;
			}else if(fantasma.getPosX()>0&&fantasma.getPosY()>0){
				anguloX+=90;
			}else if(fantasma.getPosX()<0&&fantasma.getPosY()>0){
				anguloX+=270;
			}else if(fantasma.getPosX()<0&&fantasma.getPosY()<0){
				anguloX+=270;
			}
			
			return anguloX;
		}

		private void pintarRadar(Canvas c) {
			if(c!=null){
				// centramos el origen en la pantalla
				c.translate(anchoPantalla/2, altoPantalla/2);
				c.rotate(-valorBrujula);
				c.drawBitmap(radar,-radar.getWidth()/2,-radar.getHeight()/2, iPaint);
			}
		}

		private void pintarFondo(Canvas c) {
			if(c!=null){

				
				c.drawColor(Color.BLACK);
				
				// Black is drawn first so any area the background bitmap leaves uncovered is
				// cleared each frame.
				c.drawBitmap(fondo,0,0, null);
			}
		}

		
	}
	
	/**
	 * Render loop: locks the surface, draws one frame, and on a one-second clock updates readout
	 * numbers and ghost positions.
	 */
	class RadarThread extends Thread {
		private SurfaceHolder _surfaceHolder;
		private Radar _radar;
		private boolean _run = false;

		public RadarThread(SurfaceHolder surfaceHolder, Radar radar) {
			System.out.println("GHOST RADAR---------------------------:RadarThread");
			_surfaceHolder = surfaceHolder;
			_radar = radar;
			// The ghost list is filled here, on the thread that creates the Radar, before the loop
			// starts.
			crearFantasmas();
		}


		public void setRunning(boolean run) {
			_run = run;
		}

		@Override
		public void run() {
			System.out.println("GHOST RADAR---------------------------:run");
			Canvas c;
	          
			// tInicio times the cover screen, tAnterior the one-second tick, tInicioFantasmas the
			// wait before refilling an empty list.
			long tInicio = System.currentTimeMillis();
			long tAnterior = tInicio;
			long tInicioFantasmas = tInicio;
			Random r = new Random();


			boolean isEmpty=false;
			boolean pintarCaratula = true;

			// The loop has no sleep; frame rate is set by how fast lockCanvas and drawing return.
			while (_run) {
				//Obtenemos acceso exclusivo al canvas....
				c = null;
				try {
					// lockCanvas can return null, for instance when the surface is gone; the
					// painters and the finally block check for that.
					c = _surfaceHolder.lockCanvas(null);
					synchronized (_surfaceHolder) {
						
						// The cover shows for a little over 5000 ms, then the radar takes over for
						// the rest of the run.
						if(pintarCaratula){
							pintarCaratula(c);
							long t = System.currentTimeMillis() - tInicio; 
							if(t>5000) pintarCaratula=false;
						}else{
							_radar.ejecutandoRadar(c);
						}
						
						/*
						 * Cada segundo, al azar, se cambia el valor de
						 * las coordenadas de los fantasmas...(maximo 3)
						 */
						long tActual = System.currentTimeMillis();
						
						long t = tActual - tAnterior;
						
						if(t>=1000){
							tAnterior=tActual;
							ran1 = Math.sqrt(Math.random());
							ran2 = Math.random();
							
							// Ghosts move on about half of the one-second ticks.
							boolean actualizar = r.nextBoolean();
							
							if(actualizar) actualizarFantasmas();
						}
						
						// Marks the moment the list first becomes empty so the refill waits ten
						// seconds from then.
						if(fantasmas.size()==0 && !isEmpty){
							tInicioFantasmas = System.currentTimeMillis();
							isEmpty=true;
						}
						
						if(isEmpty){
							t = tActual - tInicioFantasmas;
							// If crearFantasmas adds nothing (minute%3 == 1, second < 30), the
							// next frame finds the list empty again and starts another ten-second
							// wait.
							if(t>10000){
								System.out.println("GHOST RADAR---------------------------:RESETEANDO.........");
								crearFantasmas();
								isEmpty=false;
							}
						}
						
						
						
						
					}
				} finally {
					// Liberamos el canvas
					if (c != null)
						_surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}


		public void pintarCaratula(Canvas c) {
			if(c!=null){
				// The rectangle uses mPaint's current colour, which pintarFPS and pintarFantasmas
				// also change.
				c.drawRect(0, 0, anchoPantalla, altoPantalla, mPaint);
				c.drawBitmap(caratula,0,0, null);
				c.drawText(getString(R.string.loading), (anchoPantalla/2), (altoPantalla/6*5), pRojo);
				c.drawText(getString(R.string.tips), (anchoPantalla/2), (altoPantalla/4*3), verde);
			}

		}


		/**
		 * Moves each of the first three ghosts by one step from the offset tables, ghost 0 at
		 * index seconds/5, ghost 1 three places on and ghost 2 six places on, wrapping at 12; e.g.
		 * at second 37 the indices are 7, 10 and 1.
		 */
		private void actualizarFantasmas() {

			Date d = new Date();
			int segundos = d.getSeconds();
			// Seconds 0..59 divided by 5 give an index from 0 to 11 into pasosX and pasosY.
			segundos=segundos/5;
			
			if(segundos>=12) segundos-=12;

			// pasosX and pasosY must both have 12 entries, since the index runs 0 to 11.
			int[] pasosX = {
					0,
					3,
					6,
					9,
					10,
					3,
					0,
					-3,
					-6,
					-9,
					-6,
					-3
					};
			int[] pasosY = {
					9,
					16,
					3,
					0,
					-3,
					-6,
					-9,
					-6,
					-3,
					0,
					3,
					6
					};

			if(fantasmas.size()>0){
				if(fantasmas.get(0)!=null){
					float x = fantasmas.get(0).getPosX();
					float y = fantasmas.get(0).getPosY();
					x=x+pasosX[segundos];
					y=y+pasosY[segundos];
					System.out.println("GHOST RADAR---------------------------:x:"+x);
					System.out.println("GHOST RADAR---------------------------:y:"+y);
					System.out.println("GHOST RADAR---------------------------:max:"+max);
					System.out.println("GHOST RADAR---------------------------:....................");
					// The step is applied only if both new coordinates stay strictly inside max;
					// otherwise the ghost is removed.
					if(Math.abs(x)<max && Math.abs(y)<max){
						fantasmas.get(0).setPosX(x);
						fantasmas.get(0).setPosY(y);
						System.out.println("GHOST RADAR---------------------------:actualizando 0"+fantasmas.get(0).getPosX());
					}else{
						// Removing shifts later ghosts down, so the checks below then apply to
						// what was the next ghost, and a shorter list skips them.
						fantasmas.remove(0);
					}
				}
			}

			segundos+=3;
			if(segundos>=12) segundos-=12;
			
			if(fantasmas.size()>1){
				if(fantasmas.get(1)!=null){
					System.out.println("GHOST RADAR---------------------------:actualizando 1");
					float x = fantasmas.get(1).getPosX();
					float y = fantasmas.get(1).getPosY();
					x=x+pasosX[segundos];
					y=y+pasosY[segundos];
					if(Math.abs(x)<max && Math.abs(y)<max){
						fantasmas.get(1).setPosX(x);
						fantasmas.get(1).setPosY(y);
						System.out.println("GHOST RADAR---------------------------:actualizando 1"+fantasmas.get(1).getPosX());
					}else{
						fantasmas.remove(1);
					}
				}
			}
			
			segundos+=3;
			if(segundos>=12) segundos-=12;
			
			if(fantasmas.size()>2){
				if(fantasmas.get(2)!=null){
					System.out.println("GHOST RADAR---------------------------:actualizando 2");
					float x = fantasmas.get(2).getPosX();
					float y = fantasmas.get(2).getPosY();
					x=x+pasosX[segundos];
					y=y+pasosY[segundos];
					if(Math.abs(x)<max && Math.abs(y)<max){
						fantasmas.get(2).setPosX(x);
						fantasmas.get(2).setPosY(y);
						System.out.println("GHOST RADAR---------------------------:actualizando 2"+fantasmas.get(2).getPosX());
					}else{
						fantasmas.remove(2);
					}
				}
			}
			
		}
	}
    
	/**
	 * Rebuilds the ghost list from the current time: the second, 0 to 59, indexes the coordinate
	 * tables and the hour picks how many ghosts to add.
	 */
	private void crearFantasmas(){
		if(fantasmas==null) fantasmas = new ArrayList<Fantasma>();
		// removeAll of the list itself empties it, so ghosts never carry over from a previous
		// fill.
		fantasmas.removeAll(fantasmas);
		Date d = new Date();
		int hora = d.getHours();
		int minu = d.getMinutes();
		int segu = d.getSeconds();
		System.out.println("GHOST RADAR---------------------------:hora:"+hora);
		System.out.println("GHOST RADAR---------------------------:minu:"+minu);
		System.out.println("GHOST RADAR---------------------------:segu:"+segu);
		
		
		// No ghosts in the first half of every third minute, i.e. when minute%3 == 1 and second <
		// 30.
		if(minu%3!=1||segu>=30){
			// Hours 9-21 give one ghost; 3-8, 22 and 23 give two; 0-2 give three.
			if(hora<=21&&hora>=9){
				System.out.println("GHOST RADAR---------------------------:agregando   1");
				fantasmas.add(dameFantasma1(segu));
			}else if(hora<=23&&hora>=3){
				System.out.println("GHOST RADAR---------------------------:agregando   2");
				fantasmas.add(dameFantasma1(segu));
				fantasmas.add(dameFantasma2(segu));
			}else{
				System.out.println("GHOST RADAR---------------------------:agregando   3");
				fantasmas.add(dameFantasma1(segu));
				fantasmas.add(dameFantasma2(segu));
				fantasmas.add(dameFantasma3(segu));
			}
		}

	}
	
	/**
	 * Each relX/relY table is indexed by the current second, so it needs an entry for every value
	 * 0 to 59; entries are fractions of max.
	 */
	static final float[] relX1 = { 0.40660107f, -0.31744778f, 0.9588323f,
			0.2829554f, 0.1506002f, 0.42589074f, -0.9078062f, 0.73662347f,
			-0.4941339f, 0.13864309f, 0.8760873f, -0.7417692f, 0.29360092f,
			0.057202935f, 0.15946478f, -0.26060927f, 0.76259094f, 0.50326014f,
			0.982309f, 0.6386857f, 0.65821797f, 0.077254474f, 0.727984f,
			0.21844411f, 0.95302176f, 0.5241602f, 0.37411863f, 0.11407113f,
			-0.5124108f, -0.44057012f, 0.81884354f, 0.58172894f, -0.6012612f,
			-0.11165565f, 0.8490999f, 0.6958334f, 0.61920565f, 0.45259506f,
			0.29856908f, 0.20004028f, 0.7772703f, 0.41429746f, -0.7838276f,
			0.27657807f, 0.18302304f, 0.71514684f, 0.006705582f, -0.92868733f,
			0.691931f, 0.26091957f, -0.11087793f, 0.93682855f, 0.19504797f,
			0.29977566f, 0.78169113f, 0.5187771f, 0.2762875f, 0.3125323f,
			0.049976528f, 0.5987268f };

	static final float[] relY1 = { 0.59280175f, 0.83934045f, 0.9806748f,
			0.90552324f, -0.009892583f, 0.104730666f, -0.749727f, -0.32014883f,
			-0.4273848f, 0.42090207f, 0.15834635f, -0.72590154f, 0.85607034f,
			0.59387296f, 0.07005519f, 0.83007395f, 0.67891455f, 0.5084484f,
			0.99148166f, 0.7334862f, 0.47379702f, 0.9506099f, -0.9013437f,
			0.73016095f, 0.2987911f, 0.056659937f, 0.69332874f, 0.17488587f,
			0.93239635f, 0.53711635f, 0.2774272f, 0.40437108f, 0.6060761f,
			0.808985f, 0.72774184f, 0.2264986f, 0.053524196f, 0.44621664f,
			-0.57065225f, 0.30773818f, -0.9328827f, 0.76528317f, -0.50272745f,
			0.0014842153f, 0.5514383f, 0.19782507f, 0.32226068f, -0.059346616f,
			0.8186059f, -0.30199748f, 0.17868638f, 0.66136134f, 0.77074724f,
			0.24728787f, 0.3113528f, 0.8882245f, 0.16629565f, 0.32491565f,
			0.4145077f, 0.0179348f };

	static final float[] relX2 = { 0.07779759f, 0.44960195f, 0.5617257f,
			0.30382818f, -0.5896537f, 0.3303228f, 0.4346922f, 0.933449f,
			0.7626245f, 0.65400475f, 0.39144903f, 0.024892926f, 0.50895834f,
			-0.2668271f, 0.112801135f, 0.85275364f, 0.6131307f, 0.18211925f,
			0.9396297f, 0.7713135f, 0.37352526f, 0.5764341f, 0.055482924f,
			0.81263506f, 0.6418106f, 0.12408441f, 0.78368604f, 0.70826215f,
			0.9998208f, -0.85013753f, 0.32017314f, 0.077325284f, -0.8147695f,
			0.759283f, 0.58630854f, 0.15959698f, 0.91710746f, 0.65491f,
			-0.24647301f, 0.9864256f, 0.09079492f, 0.62384987f, 0.4530254f,
			0.024163902f, -0.692093f, 0.40436846f, 0.9063502f, 0.8247487f,
			0.30666417f, 0.06739956f, 0.16890234f, 0.684041f, -0.44441807f,
			0.36353326f, -0.86264837f, 0.5997343f, -0.16836447f, 0.81685805f,
			0.6460336f, -0.23437166f };

	static final float[] relY2 = { 0.9811978f, -0.91679513f, 0.24561965f,
			-0.04836744f, -0.8035559f, -0.7077649f, 0.9811351f, -0.02504778f,
			0.8633828f, 0.59368944f, 0.7350238f, 0.24950367f, 0.18406934f,
			0.44816577f, 0.16138738f, 0.3018968f, 0.86847734f, 0.91856754f,
			0.09976202f, 0.2045322f, 0.6438498f, 0.048825562f, 0.11463928f,
			-0.35464197f, 0.6082182f, 0.21586263f, 0.03818643f, 0.20468956f,
			0.7195278f, 0.9734623f, 0.7622045f, 0.36913234f, -0.6562901f,
			0.80013275f, 0.4074189f, 0.38615954f, -0.63973576f, 0.9645755f,
			-0.9353779f, 0.18859577f, 0.42895675f, 0.6857579f, 0.47163355f,
			0.9861134f, -0.3685857f, 0.49048448f, 0.2826665f, 0.26427376f,
			0.5207166f, 0.65492725f, 0.9478182f, 0.20390272f, -0.7187409f,
			0.69533163f, 0.4869405f, 0.08813506f, 0.3781594f, 0.5227187f,
			0.78027934f, 0.2936414f };

	static final float[] relX3 = { 0.7553125f, 0.36441803f, -0.43050408f,
			0.44493377f, -0.9289992f, 0.6668018f, 0.9609548f, 0.119975924f,
			-0.94489396f, 0.016799271f, 0.8639913f, 0.045271814f, 0.94912255f,
			-0.013545752f, -0.23091608f, 0.30366683f, 0.8549254f, 0.112572014f,
			-0.29421085f, 0.103506446f, 0.3768766f, -0.06068629f, 0.12475121f,
			0.120419145f, 0.21646106f, 0.8318598f, -0.8536856f, -0.105598986f,
			0.15527308f, 0.94235253f, 0.87244695f, 0.12651032f, 0.05087155f,
			0.19054312f, 0.019145489f, 0.46383792f, 0.3121332f, 0.83795065f,
			-0.115305126f, 0.38903356f, 0.086173356f, -0.29038668f, 0.26272035f,
			0.29196984f, 0.57219094f, 0.45346713f, -0.6362238f, 0.6318918f,
			-0.18386698f, -0.4357804f, 0.07951772f, 0.516327f, 0.07045215f,
			0.32523215f, 0.24959344f, 0.5036568f, 0.055631995f, -0.65754324f,
			0.8749136f, 0.31616622f };

	static final float[] relY3 = { -0.1875388f, 0.43576556f, 0.16386485f,
			0.32360262f, 0.4904641f, 0.09810859f, 0.62230563f, 0.525798f,
			0.85833466f, 0.10967487f, -0.016836524f, 0.9013804f, 0.34265822f,
			0.502396f, 0.21633428f, -0.14535373f, 0.49222338f, 0.30729538f,
			0.5562562f, -0.21598625f, 0.93838084f, 0.91524386f, -0.7961618f,
			0.3311522f, 0.050107002f, 0.377541f, 0.6149776f, -0.58798504f,
			-0.65849984f, 0.5598422f, 0.18978888f, 0.7958712f, 0.23805535f,
			0.36145842f, 0.35202384f, 0.5193725f, 0.5099379f, 0.39304852f,
			-0.2994935f, 0.19468921f, -0.6340068f, 0.3712362f, -0.81342036f,
			-0.6939799f, 0.87960315f, 0.9486418f, 0.22599632f, 0.6979639f,
			-0.070231795f, 0.31955093f, 0.035639167f, 0.38788366f, 0.012240589f,
			0.61961275f, 0.36928248f, 0.6652271f, 0.6375607f, 0.7868643f,
			0.0365417f, 0.9626946f };

	/**
	 * Scales table entry i by max and pushes values below min up by min; with max 273 and min 90,
	 * entry 0.1 gives 27.3 and then 117.3, entry -0.5 gives -136.5 and then -46.5.
	 */
	private Fantasma dameFantasma1(int i) {
			float posX = max * relX1[i];
			if (posX < min)
				posX = min + posX;
			float posY = max * relY1[i];
			if (posY < min)
				posY = min + posY;
			int t = (relX1[i] < 0.33333f) ? 2 : 1;
			// The second test overrides the first, so entries below 0.66666 give size 0 and the
			// rest size 1.
			t = (relX1[i] < 0.66666f) ? 0 : t;
			return new Fantasma(posX, posY, t, relX1[i]);
	}
	
	/**
	 * Same rule as dameFantasma1 using relX2 and relY2.
	 */
	private Fantasma dameFantasma2(int i) {
			float posX = max * relX2[i];
			if (posX < min)
				posX = min + posX;
			float posY = max * relY2[i];
			if (posY < min)
				posY = min + posY;
			int t = (relX2[i] < 0.33333f) ? 2 : 1;
			t = (relX2[i] < 0.66666f) ? 0 : t;
			return new Fantasma(posX, posY, t, relX2[i]);
	}
	
	/**
	 * Same rule as dameFantasma1 using relX3 and relY3.
	 */
	private Fantasma dameFantasma3(int i) {
			float posX = max * relX3[i];
			if (posX < min)
				posX = min + posX;
			float posY = max * relY3[i];
			if (posY < min)
				posY = min + posY;
			int t = (relX3[i] < 0.33333f) ? 2 : 1;
			t = (relX3[i] < 0.66666f) ? 0 : t;
			return new Fantasma(posX, posY, t, relX3[i]);
	}

    /**
     * showDialog calls this once per id and then reuses the returned dialog; ids not listed get
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case DIALOG_INFO:
            return new AlertDialog.Builder(GhostRadarActivity.this)
                .setIcon(R.drawable.logo)
                .setTitle(R.string.alert_info)
                .setMessage(R.string.alert_mensage)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                    }
                })
                .setNegativeButton(R.string.alert_no_mostrar_mas, new DialogInterface.OnClickListener() {
                	// The negative button stores the choice so that the help dialog is skipped on
                	// later launches.
                	public void onClick(DialogInterface dialog, int whichButton) {
                		sacarAyuda();
                	}
                })
                .create();
        case DIALOG_INFO_MENU:
            return new AlertDialog.Builder(GhostRadarActivity.this)
                .setIcon(R.drawable.logo)
                .setTitle(R.string.alert_info)
                .setMessage(R.string.alert_mensage)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                    }
                })
                .create();
        case DIALOG_SALIR:
            return new AlertDialog.Builder(GhostRadarActivity.this)
            	.setIcon(R.drawable.logo)
            	.setTitle("Are you sure?")
            	.setMessage("Do you really want to quit?")
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            
	            public void onClick(DialogInterface dialog, int id) {
	                // Finishing leads to onDestroy, which ends the whole process.
	                GhostRadarActivity.this.finish();
	            }
	            })
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	            
	            public void onClick(DialogInterface dialog, int id) {
	            }
	            })
	            .create();

        }
        return null;
    }

    /**
     * Menu item ids are DIALOG_INFO_MENU (1) and RATE_MENU (2), and onOptionsItemSelected switches
     * on these values.
     */
    private static final int RATE_MENU = 2;
    
	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
	    super.onCreateOptionsMenu(pMenu);
	    pMenu.add(Menu.NONE, DIALOG_INFO_MENU, Menu.NONE, getString(R.string.alert_info));
	    pMenu.add(Menu.NONE, RATE_MENU, Menu.NONE, getString(R.string.rate_menu));	    
	    return true; // return true so that the menu pop up is opened
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem) {
	    switch (pItem.getItemId()) {
	    case DIALOG_INFO_MENU:
	        this.showDialog(DIALOG_INFO_MENU);
	        return true;
	    case RATE_MENU:
	        // Opens the app's store page with ACTION_VIEW; the activity finishes first, so
	        // onDestroy later kills this process while the store page stays open.
	        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
	        rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.ghost.detector"));
            finish();
            startActivity(rateIntent);
	        return true;
	    }
	    return super.onOptionsItemSelected(pItem);

	}
	private boolean mostrarAyuda;
	
	/**
	 * A missing preference defaults to "1", so the help dialog shows until sacarAyuda stores "0".
	 */
	private void cargarConfiguracion() {
		//recuperamos las preferencias
        SharedPreferences settings = getSharedPreferences("PERFIL_GHOST", MODE_PRIVATE);
        String ayuda = settings.getString("ayuda_ghost", "1");
        System.out.println("GHOST RADAR---------------------------:AYUDA:"+ayuda);
        if(ayuda.equals("1")) mostrarAyuda=true;	
        else mostrarAyuda=false;
	}

	public void sacarAyuda(){
		SharedPreferences settings = getSharedPreferences("PERFIL_GHOST", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ayuda_ghost", "0");
		// commit writes synchronously, so the choice is saved before the dialog closes.
		editor.commit();
	}
	
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		synchronized (this) {
			// values[0] of the orientation sensor is the azimuth in degrees, which becomes the
			// dial rotation.
			if (sensor == SensorManager.SENSOR_ORIENTATION) {
				valorBrujula = values[0];
			}
		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}	
	protected void onResume() {
		super.onResume();
		System.out.println("GHOST RADAR---------------------------:onResume....");
		// Registered at the fastest rate so the dial follows turns with little delay; onStop
		// removes it.
		mSensorManager.registerListener(this,SensorManager.SENSOR_ORIENTATION,SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    protected void onStop() {
		System.out.println("GHOST RADAR---------------------------:stop....");
		mSensorManager.unregisterListener(this);
		super.onStop();
    }
    
    protected void onDestroy() {
		  super.onDestroy();
          System.out.println("LLAMANDO AL ON DESTROY!!!!");
          // Killing the process ends the render thread and resets statics such as appEjecutada for
          // the next launch.
          android.os.Process.killProcess(android.os.Process.myPid());
    }
       
    @Override
    protected void onUserLeaveHint() {
             super.onUserLeaveHint();
             
    }
    
	/**
	 * Every Back press opens the quit dialog; only the first in this launch also posts a message
	 * that shows the interstitial.
	 */
	public void onBackPressed() {
	    showDialog(DIALOG_SALIR);
		if(mostrarPubli){
			mostrarPubli=false;
			manejador.sendEmptyMessage(0);
		}
	}
}
