package app.ghost.detector;

/**
 * One ghost on the radar: its offset from the radar's centre in pixels, its size class (0, 1 or
 * 2), its alpha while it fades, and whether it shows and whether the sweep has passed it this turn.
 */
public class Fantasma {

	/**
	 * posX and posY have setters; tamanio is fixed once the ghost is made.
	 */
	private float posX;
	private float posY;
	private int tamanio;
	private float transparencia;
	private boolean mostrado;
	private boolean pasoBarra;

	/**
	 * relativo is the table value (-1..1) the position and size were made from; nothing reads it
	 * back.
	 */
	public Fantasma(float posX, float posY, int tamanio, float relativo) {
		// Alpha, mostrado and pasoBarra start at 0, false and false until they are set.
		this.posX = posX;
		this.posY = posY;
		this.tamanio = tamanio;
	}

	public float getPosX() {
		return posX;
	}

	public void setPosX(float posX) {
		this.posX = posX;
	}

	public float getPosY() {
		return posY;
	}

	public void setPosY(float posY) {
		this.posY = posY;
	}

	public int getTamanio() {
		return tamanio;
	}

	public float getTransparencia() {
		return transparencia;
	}

	public void setTransparencia(float transparencia) {
		this.transparencia = transparencia;
	}

	public boolean isMostrado() {
		return mostrado;
	}

	public void setMostrado(boolean mostrado) {
		this.mostrado = mostrado;
	}

	public boolean isPasoBarra() {
		return pasoBarra;
	}

	public void setPasoBarra(boolean pasoBarra) {
		this.pasoBarra = pasoBarra;
	}
}
