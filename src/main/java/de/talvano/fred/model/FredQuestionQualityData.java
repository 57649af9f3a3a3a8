package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.export.QualityDataSet;

import java.util.List;

@XStreamAlias("resultvalues")
public class FredQuestionQualityData {

    @XStreamAlias("incidences")
    private List<Integer> incidences;

    @XStreamAlias("difficulty")
    private double difficulty;

    @XStreamAlias("discrimination")
    private double discrimination;

    /**
     * The incidences list is stored as given, not copied.
     */
    public FredQuestionQualityData(QualityDataSet qd) {
        this.incidences = qd.getIncidences();
        this.difficulty = qd.getDifficulty();
        this.discrimination = qd.getDiscrimination();
    }

    /**
     * Liefert die Häufigkeit, mit der die als 0 indizierte Antwort gewählt wurde.
     *
     * @param answer Index (beginnend mit 0!)
     * @return Häufigkeit
     */
    public final int getIncidence(int answer) {
        // List.get throws IndexOutOfBoundsException for an answer index outside the recorded
        // answers.
        return incidences.get(answer);
    }

    /**
     * Total of all answer counts: [3, 5, 2] gives 10, and an empty list gives 0.
     */
    public final int getIncidenceSum() {
        int sum = 0;
        for (Integer i : incidences) {
            sum += i;
        }
        return sum;
    }

    /**
     * Gibt die Schwierigkeit der Frage in der Prüfung zurück.
     */
    public final double getDifficulty() {
        return difficulty;
    }

    /**
     * Gibt die Trennschärfe der Frage in der Prüfung zurück.
     */
    public final double getDiscrimination() {
        return discrimination;
    }

    public final List<Integer> getIncidences() {
        return incidences;
    }
}
