/*
 * Holds two integers plus 20 longitude and latitude samples taken evenly from a track. Lists of
 * these convert to and from text with one line per item, and that text carries only the two
 * integers, never the samples.
 */
package app.evverex.ui;

import java.util.ArrayList;

// 2つの値と、軌跡から間引いた20点の座標を持つ
public final class SampledPath {
    public int first;
    public int second;
    public int[] firstSamples = new int[20];
    public int[] secondSamples = new int[20];

    // リストを文字列に変換
    public static String toText(ArrayList pointList) {
        // Each item becomes " first second" with a leading space; lines are joined by newlines, so
        // an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pointList.size(); ++i) {
            if (i > 0) {
                sb.append("\n");
            }
            SampledPath sp = (SampledPath) pointList.get(i);
            sb.append(" ");
            sb.append(sp.first);
            sb.append(" ");
            sb.append(sp.second);
        }
        return sb.toString();
    }

    // 文字列を受け取ってリストに変換
    public static ArrayList fromText(String s) {
        ArrayList res = new ArrayList();
        String[] lines = s.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The leading space written by toText makes parts[0] empty, so the values are at 1 and
            // 2; lines with fewer parts or numbers that fail to parse are skipped.
            String[] parts = line.split(" ");
            if (parts.length >= 3) {
                try {
                    SampledPath sp = new SampledPath();
                    sp.first = Integer.parseInt(parts[1]);
                    sp.second = Integer.parseInt(parts[2]);
                    res.add(sp);
                } catch (NumberFormatException ignored) {
                    // ignore line if parse error
                }
            }
        }
        return res;
    }

    // 複数点から20点を等間隔に選択
    public final void sample(ArrayList points) {
        // 配列を初期化
        this.firstSamples = new int[20];
        // New arrays are created, so arrays taken from an earlier call are not changed.
        this.secondSamples = new int[20];

        // 点が指定されていない場合は固定値で初期化
        if (points.isEmpty()) {
            // An empty list fills all 20 slots with one fixed pair, avoiding index errors below.
            for (int i = 0; i < 20; ++i) {
                this.firstSamples[i] = 138730880;
                this.secondSamples[i] = 35362858;
            }
            return;
        }

        // 20点分をサンプル抽出
        float offset = 0.0F;
        // Dividing by 19 spreads 20 picks from the first point to past the end. Example: 39 points
        // give step 2.05 and indices 0, 2, 4, 6, and so on; the last offset, 39, is clamped to
        // index 38.
        float step = (float) points.size() / 19.0F;
        for (int i = 0; i < 20; ++i) {
            int idx = (int) offset;
            if (idx >= points.size()) {
                idx = points.size() - 1;
            }
            firstSamples[i] = ((TrackPoint) points.get(idx)).longitudeE6;
            secondSamples[i] = ((TrackPoint) points.get(idx)).latitudeE6;
            offset += step;
        }
    }

    @Override
    public int hashCode() {
        // Combines both integers as first*1000 + second, so different pairs can give the same
        // hash.
        return this.first * 1000 + this.second;
    }

    @Override
    public String toString() {
        return "null:" + first + ":" + second + ":0";
    }
}
