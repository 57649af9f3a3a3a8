package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.talvano.common.GuiUtils;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * <p>
 * Exam repräsentiert eine Prüfung, die gerade vorbereitet werden soll. Sie besitzt eine Liste von {@link PermutedVignette} - das sind {@link Vignette}n, die eine andere
 * Reihenfolge der Fragen und ein bestimmtes Layout enthalten können.
 * </p>
 * 
 * Ausserdem besitzt ein Exam eine Liste von {@link FredPermutation} und dazugehörige Layoutinformationen für das Layout der Prüfungsbögen.
 * 
 */
@XStreamAlias("exam")
public class Exam extends PermuVignetteSource {
    /**
     * Implicit collection: the vignettes are written as direct child elements, without a wrapping
     * list element.
     */
    @XStreamImplicit
    private List<PermutedVignette> vignettes;

    @XStreamAlias("name")
    private String name;

    @XStreamAlias("state")
    private ExamState state;

    @XStreamAlias("finalized")
    private Date finalized;

    @XStreamAlias("permutations")
    private List<FredPermutation> permutations;

    @XStreamAlias("numbering")
    private NumberingScheme numbering;

    @XStreamAlias("layoutPreview")
    private HashMap<String, String> layoutBogen;

    @XStreamAlias("layoutSampleSolution")
    private HashMap<String, String> layoutSampleSolution;

    @XStreamAlias("id")
    private String uniqueId;

    /**
     * Every new exam starts in PREPARE, has no finalization date and gets a random UUID.
     */
    public Exam(String name) {
        vignettes = new ArrayList<>();
        permutations = new ArrayList<>(10);

        layoutBogen = new HashMap<>();
        layoutSampleSolution = new HashMap<>();

        numbering = new NumberingScheme();

        this.name = name;
        this.state = ExamState.PREPARE;
        this.uniqueId = UUID.randomUUID().toString();
    }

    public final boolean isFinalized() {
        if (this.finalized != null) {
            return true;
        } else {
            return false;
        }
    }

    public final Date getFinalized() {
        return finalized;
    }

    final void setFinalized(Date finalized) {
        this.finalized = finalized;
    }

    public final String getName() {
        return name;
    }

    public final String getUniqueId() {
        return uniqueId;
    }

    @Override
    public final int countVignettes() {
        return vignettes.size();
    }

    public final int countNonHeadingVignettes() {
        int count = 0;
        for (PermutedVignette vign : vignettes) {
            if (vign.isHeading() == false) {
                count++;
            }
        }
        return count;
    }

    /**
     * Headings count nothing. A complex vignette counts one per question with points. A simple
     * vignette always counts one. Example: a heading, a simple vignette, and a complex vignette
     * with 3 questions of which 2 have points give 3.
     */
    public final int countQuestions() {
        int count = 0;
        for (PermutedVignette pv : vignettes) {
            if (pv.isHeading() == false) {
                if (pv.isComplex()) {
                    for (int i = 0; i < pv.countQuestions(); i++) {
                        FredQuestion quest = pv.getQuestion(i);
                        if (quest.hasPoints()) {
                            count++;
                        }
                    }
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    public final int countPointsAsThreeDecimal() {
        int ret = 0;
        for (PermutedVignette pv : vignettes) {
            ret += pv.countPointsAsThreeDecimal();
        }
        return ret;
    }

    /**
     * XStream calls this after reading, without running the constructor. Fields missing in a saved
     * file get the same defaults as a new exam. A missing id gets a fresh random UUID, so it
     * differs on each load until the exam is saved again.
     */
    private Object readResolve() {
        if (this.vignettes == null) {
            this.vignettes = new ArrayList<>();
        }
        if (this.permutations == null) {
            this.permutations = new ArrayList<>(10);
        }
        if (this.numbering == null) {
            this.numbering = new NumberingScheme();
        }

        if (this.layoutBogen == null) {
            this.layoutBogen = new HashMap<>();

        }
        if (this.layoutSampleSolution == null) {
            this.layoutSampleSolution = new HashMap<>();
        }
        if (this.uniqueId == null) {
            this.uniqueId = UUID.randomUUID().toString();
        }

        return this;
    }

    /**
     * Equality uses only name, state and the vignette list. Id, permutations, layouts, numbering
     * and the finalization date are ignored, and subclasses never compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        Exam exam = (Exam) obj;
        if (name != null ? !name.equals(exam.name) : exam.name != null){
        	return false;
        }
        if (state != exam.state){
        	return false;
        }
        if (vignettes != null ? !vignettes.equals(exam.vignettes) : exam.vignettes != null){
        	return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal exams hash equally.
        int result = vignettes != null ? vignettes.hashCode() : 0;
        result = 29 * result + (name != null ? name.hashCode() : 0);
        result = 29 * result + (state != null ? state.hashCode() : 0);
        return result;
    }

    public final NumberingScheme getNumberingScheme() {
        return this.numbering;
    }

    /**
     * Prüft, ob die Vignette auf dieses Exam verweist. Es wird über die Instanzen der Vignetten und nicht deren Inhalt verglichen.
     * 
     * @param vign referenzierte Vignette
     * @return
     */
    public final boolean contains(Vignette vign) {
        for (PermutedVignette pv : vignettes) {
            if (pv.getVignette().equals(vign)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fügt die Vignette ans Ende des Exams an
     * 
     * @param vignette
     */
    final void addVignette(Vignette vignette) {
        // Appending is insertion at index size.
        addVignette(vignette, this.vignettes.isEmpty() ? 0 : vignettes.size());
    }

    /**
     * Fügt die Vignette an einer bestimmten Position des Exams ein.
     * 
     * @param vignette
     * @param index
     */
    final void addVignette(Vignette vignette, int index) {
        // The exam inserts at the given index, but every permutation gets the vignette appended at
        // its end. Positions in the exam and in a permutation can therefore differ.
        PermutedVignette pv = new PermutedVignette(vignette);
        this.vignettes.add(index, pv);
        appendToAllPermuations(pv);
    }

    /**
     * Gibt die permutierte Vignette auch an alle Permutationen weiter (an's Ende).
     * 
     * @param permuVignette
     */
    private void appendToAllPermuations(PermutedVignette permuVignette) {
        for (FredPermutation perm : permutations) {
            perm.append(permuVignette);
        }
    }

    /**
     * Entfernt die Vignette aus dem Exam. Sie muss genau referenziert werden (per equals) - es wird nicht über den Inhalt verglichen, sondern über die Instanz.
     *
     * @param vignette
     */
    final void removeVignette(Vignette vignette) {
        for (Iterator<PermutedVignette> it = vignettes.iterator(); it.hasNext();) {
            PermutedVignette pv = it.next();

            // Only the first match is removed. It is taken out of all permutations before it
            // leaves the exam list, and Iterator.remove keeps the running loop valid.
            if (pv.getVignette().equals(vignette)) {
                final PermutedVignette removedPv = pv;

                for (FredPermutation fp : permutations) {
                    fp.remove(removedPv);
                }
                it.remove();
                break;
            }
        }
    }

    /**
     * Findet eine bestimmte permutierte Vignette.
     * 
     * @param pv gesuchte permutierte Vignette.
     * @return
     */
    public final int findVignette(PermutedVignette pv) {
        // Uses PermutedVignette.equals and returns -1 when absent.
        return vignettes.indexOf(pv);
    }

    /**
     * Findet eine bestimmte Vignette im Exam.
     * 
     * @param vignette gesuchte Vignette.
     * @return
     */
    public final int findVignette(Vignette vignette) {
        // Returns the first position whose underlying vignette matches, or -1.
        for (int i = 0; i < vignettes.size(); i++) {
            PermutedVignette pv = vignettes.get(i);
            if (pv.getVignette().equals(vignette)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Findet eine bestimmte Permutation.
     * 
     * @param perm
     * @return
     */
    public final int findPermutation(FredPermutation perm) {
        for (int i = 0; i < permutations.size(); i++) {
            FredPermutation p = permutations.get(i);
            if (p.equals(perm)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final PermutedVignette getVignette(int pos) {
        return vignettes.get(pos);
    }

    final void setState(ExamState state) {
        this.state = state;
    }

    public final ExamState getState() {
        return this.state;
    }

    @Override
    final void moveUp(List<PermutedVignette> vigns) {
        Stuff.moveUp(this.vignettes, Stuff.findIndices(this.vignettes, vigns));
    }

    @Override
    final void moveDown(List<PermutedVignette> vigns) {
        Stuff.moveDown(this.vignettes, Stuff.findIndices(this.vignettes, vigns));
    }

    /**
     * A new list holding the same PermutedVignette objects. Reordering it leaves the exam
     * unchanged until setVignList is called.
     */
    @Override
    final List<PermutedVignette> getVignListCopy() {
        // copy list
        return new ArrayList<>(this.vignettes);
    }

    @Override
    final void setVignList(List<PermutedVignette> vignettes) {
        // Stores the given list itself. Later changes to it by the caller show in the exam.
        this.vignettes = vignettes;
    }

    /*
     * ******* P e r m u t a t i o n Methoden ********
     */
    public final int countPermutations() {
        return permutations.size();
    }

    public final FredPermutation getPermutation(int pos) {
        return permutations.get(pos);
    }

    /**
     * Fügt am Ende der Permutationsliste eine Permutation hinzu.
     * 
     * @param perm
     */
    final void addPermutation(FredPermutation perm) {
        permutations.add(perm);
    }

    /**
     * Fügt an einer bestimmten Stelle eine Permutation hinzu
     * 
     * @param perm
     * @param idx
     */
    final void addPermutation(FredPermutation perm, int idx) {
        permutations.add(idx, perm);
    }

    /**
     * Entfernt eine Permutation.
     * 
     * @param perm
     */
    final void removePermutation(FredPermutation perm) {
        permutations.remove(perm);
    }

    /**
     * Erzeugt eine neue Permutation mit den Default-Reihenfolgen und Antworten.
     * 
     * @param permName neuer Name der Permutation.
     * @return
     */
    public final FredPermutation createNewPermutation(String permName) {
        // The new permutation is built in exam order from createCopy of each exam vignette.
        List<PermutedVignette> neuVignettes = new ArrayList<>();

        for (PermutedVignette pv : this.vignettes) {
            neuVignettes.add(pv.createCopy());
        }

        FredPermutation ret = new FredPermutation(permName, neuVignettes);
        return ret;
    }

    /**
     * Erzeugt eine neue zufällige Permutation
     * 
     * @param permName neuer Name der Permutation.
     * @param groups Gruppen von Aufgaben untereinander mischen?
     * @param vignettes Aufgaben innerhalb von Gruppen mischen?
     * @param questions innerhalb von vignetten Fragen mischen?
     * @param answers innerhalb von vignetten Antworten mischen?
     * @return
     */
    public final FredPermutation createNewShuffledPermutation(String permName, boolean groups, boolean vignettes, boolean questions, boolean answers) {
        // Every heading starts a new group. Vignettes before the first heading form their own
        // group. Example: A, H1, B, C, H2, D gives groups [A], [H1, B, C], [H2, D]. Shuffling
        // groups keeps each heading with its members.
        List<ArrayList<PermutedVignette>> neuVignettes = new ArrayList<>();

        ArrayList<PermutedVignette> vignList = null;

        // gehe alle Aufgaben durch
        for (PermutedVignette pv : this.vignettes) {
            // wenn neue Gruppe beginnt, erstelle neue Group und fuege die alte hinzu
            if (pv.isHeading()) {
                // Null only before the first group, when a leading heading has nothing to close.
                if (vignList != null) {
                    if (vignettes) {
                        shuffleVignettes(vignList);
                    }
                    neuVignettes.add(vignList);
                }
                vignList = new ArrayList<>();

            }
            // fuege neue Aufgabe hinzu
            if (vignList == null) {
                vignList = new ArrayList<>();
            }

            // Shuffling works on copies, so the exam's own vignettes keep their order.
            PermutedVignette cpy = pv.createCopy();
            if (questions) {
                cpy.shuffleQuestions();
            }
            if (answers) {
                cpy.shuffleAnswers();
            }
            vignList.add(cpy);

        }

        if (vignList != null) {
            if (vignettes) {
                shuffleVignettes(vignList);
            }
            neuVignettes.add(vignList);
        }

        if (groups) {
            // Unseeded shuffle, so the same flags give a different order on each call.
            Collections.shuffle(neuVignettes);
        }

        // entpacke die Gruppen wieder...
        List<PermutedVignette> neuVignettes2 = new ArrayList<>();
        for (ArrayList<PermutedVignette> ne : neuVignettes) {
            neuVignettes2.addAll(ne);
        }

        FredPermutation ret = new FredPermutation(permName, neuVignettes2);

        return ret;
    }

    /**
     * Man soll, wenn man gemischte Fragebögen erzeugt, mit einer Deckblattvignette beginnen. Das ist eine Vignette in einer Gruppe, welche nur eine Einzelfrage mit dem Typ {@link FredQuestionType#HEADING}
     * enthält. Diese Methode mischt die Gruppe und verschiebt eine solche Vignette danach an den Anfang.
     * 
     * @param vignList
     */
    private static void shuffleVignettes(ArrayList<PermutedVignette> vignList) {
        Collections.shuffle(vignList);
        PermutedVignette head = null;
        for (PermutedVignette pv : vignList) {
            // Cover vignette: exactly one question, and the vignette's first question has type
            // HEADING. If several match, only the last one found moves to the front.
            if ((pv.countQuestions() == 1) && (pv.getVignette().getQuestion(0).getType().equals(FredQuestionType.HEADING))) {
                head = pv;
            }
        }
        if (head != null) {
            vignList.remove(head);
            vignList.add(0, head);
        }
    }

    /*
     * ********* L a y o u t Methoden **********
     */

    final void setName(String n) {
        this.name = n;
    }

    public final boolean hasLayoutValues() {
        // True as soon as either layout map has an entry.
        return !(layoutBogen.isEmpty() && layoutSampleSolution.isEmpty());
    }

    public final String getBogenLayoutValue(FredLayoutKey key) {
        String v = layoutBogen.get(key.getKey());

        // Missing sheet values come back as "", but missing sample-solution values come back as
        // null.
        if (v == null) {
            v = "";
        }

        return v;
    }

    public final void setBogenLayoutValue(FredLayoutKey key, String value) {
        layoutBogen.put(key.getKey(), value);
    }

    public final String getSampleSolutionLayoutValue(FredLayoutKey key) {
        return layoutSampleSolution.get(key.getKey());
    }

    public final void setSampleSolutionValue(FredLayoutKey key, String value) {
        layoutSampleSolution.put(key.getKey(), value);
    }

    /*
     * ****** Sonstiges ********
     */

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Erzeugt eine Kopie dieses Exams. Mit updateToCurrent werden die Aufgaben auf die aktuelle Version ihrer Vignette gehoben.
     * 
     * @param newName
     * @param updateToCurrent
     * @return
     */
    public final Exam createCopy(String newName, boolean updateToCurrent) {

        // The copy gets a new id, starts in PREPARE and has no finalization date, even when the
        // source exam is finalized.
        Exam ret = new Exam(newName);

        // alle permutierten Vignetten kopieren
        Set<Vignette> vignettenSet = new HashSet<>();
        for (PermutedVignette pv : vignettes) {
            PermutedVignette cpy = pv.createCopy();

            // falls explizit gewünscht, setze die Questionlist der permutierten Klausuraufgaben auf die aktuelle Version
            if (updateToCurrent) {
                cpy.updateQuestionsToCurrentVignetteVersion();
            }

            ret.vignettes.add(cpy);
            vignettenSet.add(pv.getVignette());
        }

        // Permutationen kopieren
        try {
            for (FredPermutation fp : this.permutations) {
                List<PermutedVignette> neuvign = new ArrayList<>();
                for (int i = 0; i < fp.countVignettes(); i++) {
                    PermutedVignette pv = fp.getVignette(i);

                    // A permutation entry whose vignette is not used by the exam aborts copying of
                    // all permutations.
                    if (vignettenSet.contains(pv.getVignette())) {
                        PermutedVignette cpy = pv.createCopy();

                        if (updateToCurrent) {
                            cpy.updateQuestionsToCurrentVignetteVersion();
                        }

                        neuvign.add(cpy);
                    } else {
                        // hier: exam Vignette in falscher Version in Permutation
                        throw new IllegalStateException("Konnte die Varianten nicht mitkopieren, da sie auf veraltete Versionen der Aufgabe zeigten.");
                    }
                }

                FredPermutation permuCpy = new FredPermutation(fp.getName(), neuvign);

                ret.permutations.add(permuCpy);
            }
        } catch (IllegalStateException ex) {
            // zeige einen Hinweis, wenn man die Varianten nicht kopieren konnte - und setze die kopierten Varianten zurueck auf leer
            GuiUtils.showInformationPopUp("Problem beim Kopieren der Prüfung", ex.getMessage(), true, WindowsRegistry.getFrame());
            // On that abort, permutations already copied are dropped as well. The copy keeps its
            // vignettes, layouts and numbering, but has no permutations.
            if (ret.permutations != null) {
                ret.permutations.clear();
            }
        }

        // Layouts kopieren
        ret.layoutBogen.putAll(this.layoutBogen);
        ret.layoutSampleSolution.putAll(this.layoutSampleSolution);

        ret.numbering = this.numbering.createCopy();

        return ret;
    }

    /**
     * Diese Methode aktualisiert bei der Aufgabe entspr. Version, die Reihenfolge der Antworten und Fragen innerhalb der permutierten Aufgaben.
     * 
     * @param updatedVignette
     */
    public final void updatePermutedVignette(Vignette updatedVignette) {
        // aktaulisiere die permutierte Vignette in der Prüfung
        PermutedVignette vpv = vignettes.get(this.findVignette(updatedVignette));
        vpv.updateQuestionsToCurrentVignetteVersion();

        for (FredPermutation perm : permutations) {
            perm.updateQuestionsToCurrentVignetteVersion(updatedVignette);
        }

    }

}
