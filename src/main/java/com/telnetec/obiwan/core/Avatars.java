package com.telnetec.obiwan.core;

/**
 * A utility class which contains different avatars (60,100,120,140,200) bound
 * of square shape whose length is same as width
 * 
 */
public class Avatars {

	String x60, x100, x200, x140, x120;

	/**
	 * Compares all avatars of both objects
	 * 
	 * @param o
	 *            represents the object to compare with this
	 * @return true if both objects are same else false
	 */
	@Override
	public boolean equals(Object o) {
		boolean result;
		if (this == o)
			result = true;
		else if (o == null || getClass() != o.getClass())
			result = false;
		else {
			Avatars avatars = (Avatars) o;

			// Compares x60, x100, x200, x140, then x120, stopping at the first mismatch; a null
			// avatar on this object throws NullPointerException.
			if (!getX60().equals(avatars.getX60()))
				result = false;
			else if (!getX100().equals(avatars.getX100()))
				result = false;
			else if (!getX200().equals(avatars.getX200()))
				result = false;
      else if (!getX140().equals(avatars.getX140()))
        result = false;
      else
				result = getX120().equals(avatars.getX120());
		}
		return result;
	}

	/**
	 * Returns the hashcode built from the avatars
	 * 
	 * @return the hash code combined from the x60, x100, x200 and x120 avatars
	 */
	@Override
	public int hashCode() {
		// x140 is left out of the hash; equal objects still hash alike because equals compares
		// every field. A null avatar throws NullPointerException.
		int result = getX60().hashCode();
		result = 31 * result + getX100().hashCode();
		result = 31 * result + getX200().hashCode();
	    result = 31 * result + getX120().hashCode();
		return result;
	}

	/**
	 * Returns a profile avatar, bound square shape with length 120 pixels
	 * 
	 * @return x120 avatar
	 */
	public String getX120() {
		return x120;
	}

	/**
	 * Returns a profile avatar, bound square shape with length 60 pixels
	 * 
	 * @return x60 avatar
	 */
	public String getX60() {
		return x60;
	}

	/**
	 * Returns a profile avatar, bound square shape with length 100 pixels
	 * 
	 * @return x100 avatar
	 */
	public String getX100() {
		return x100;
	}

	/**
	 * Returns a profile avatar, bound square shape with length 200 pixels
	 * 
	 * @return x200 avatar
	 */
	public String getX200() {
		return x200;
	}

  /**
   * Returns a profile avatar, bound square shape with length 140 pixels
   * 
   * @return x140 avatar
   */
  public String getX140() {
    return x140;
  }
}
