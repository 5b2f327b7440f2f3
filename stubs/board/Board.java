/*
 * Stand-in for the device (board) that a server of the panel stands for: no board is attached here.
 * It keeps each pin's number and text in memory by pin mode and pin; a write sets them and a read
 * returns them (0 and "" for a pin never written).
 */
package board;

import java.util.HashMap;

public class Board {
    HashMap<String, Double> values = new HashMap<>();
    HashMap<String, String> texts = new HashMap<>();

    public void write(int pinMode, int pin, double value, String text) {
        values.put(pinMode + "_" + pin, value);
        texts.put(pinMode + "_" + pin, text);
    }

    public double readValue(int pinMode, int pin) {
        Double value = values.get(pinMode + "_" + pin);
        return value == null ? 0 : value;
    }

    public String readText(int pinMode, int pin) {
        String text = texts.get(pinMode + "_" + pin);
        return text == null ? "" : text;
    }
}
