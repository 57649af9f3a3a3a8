/*
 * Assembles exactly totalVignettes vignettes from a pool by repeated random draws within a time
 * limit, as a progress-reporting action. init must run before execute to supply the pool, the
 * limit and the conditions. execute then runs rounds until one succeeds or the deadline passes.
 * Each round first draws until every main condition is met at its minimum, then fills up with
 * vignettes that some main condition accepts within that condition's maximum, and finally tests
 * the full set against every check condition. Callers then read lastSearchSucessfull and
 * getMatchingVignettes.
 */
package de.talvano.fred.model.metadata;

import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.text.MyKram;
import de.talvano.fred.model.BluePrintCondition;
import de.talvano.fred.model.BluePrintCondition.SearchOptions;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class BluePrintFinder extends AbstractAction
{
	private boolean lastSearchSucessfull = false;
	private int searchSeconds = 3;
	private int totalVignettes = 20;
	private List<BluePrintCondition> mainConditions = new ArrayList<BluePrintCondition>();
	private List<BluePrintCondition> checkConditions = new ArrayList<BluePrintCondition>();
	private List<Vignette> matchingVignettes = new ArrayList<Vignette>();
	
	private FredPool pool;
	
	public void init(int searchSeconds, int totalVignettes,  ArrayList<BluePrintCondition> mainConditions, ArrayList<BluePrintCondition> checkConditions, FredPool pool)
	{
		this.searchSeconds = searchSeconds;
		this.totalVignettes = totalVignettes;
		this.mainConditions = mainConditions;
		this.checkConditions = checkConditions;
		this.pool = pool;
	}

	@Override
	public void execute() throws ExecutionFailedException
	{
		lastSearchSucessfull = false;
		long counter = 0;
		
		long start = System.currentTimeMillis();
		long lastCheck = start;

		// One deadline covers all rounds together, e.g. 3 seconds gives start + 3000 ms.
		long end = start + (searchSeconds * 1000);

		
		int totalBlu = pool.countVignettes();
		HashSet<Integer> usedNumbers = new HashSet<Integer>();
		matchingVignettes = new ArrayList<Vignette>();
		// An empty pool has nothing to draw from: the search fails at once.
		if (totalBlu == 0)
			return;

		// Each pass is a fresh round; when the search fails, matchingVignettes ends up empty.
		while(!lastSearchSucessfull && System.currentTimeMillis() < end )
		{
			matchingVignettes.clear();
			usedNumbers.clear();
			counter++;
			if (System.currentTimeMillis() - lastCheck > 1000)
			{
				lastCheck = System.currentTimeMillis();
				long run = lastCheck - start;
				// This is the percent of the time limit used: run / (searchSeconds * 1000) * 100,
				// e.g. 1500 ms of 3 s gives 1500 / 30 = 50.
				int perc = (int)(run / (searchSeconds * 10));
				NumberFormat nf = DecimalFormat.getInstance();
				nf.setGroupingUsed(true);
				
				fireProgress(perc, "Stelle Aufgaben zusammen", "Zug: " + nf.format(counter) );
			}// if a second more has passed
		
			for(BluePrintCondition c : mainConditions)
			{
				mainLoop: while(!c.accept(matchingVignettes, SearchOptions.MIN) && System.currentTimeMillis() < end)
				{
					int rand = MyKram.randInt(totalBlu); // 0 -> Anzahl - 1
					// An index already taken in this round is skipped, so no vignette appears
					// twice.
					if(usedNumbers.contains(rand)) continue mainLoop;
					Vignette v = pool.getVignette(rand);
					if(c.accept(v))
					{
						matchingVignettes.add(v);
						usedNumbers.add(rand);
					}
				}// while rand nötig

			}// for mainconditions
			
			while(matchingVignettes.size() < totalVignettes && System.currentTimeMillis() < end)
			{
				int rand = MyKram.randInt(totalBlu); // 0 -> Anzahl - 1
				if(usedNumbers.contains(rand)) continue; 

				Vignette v = pool.getVignette(rand);
				// Only the first main condition that accepts the vignette is consulted; a vignette
				// accepted by none is not marked used and may be drawn again.
				outerFor: for(BluePrintCondition c : mainConditions)
				{
					if(c.accept(v))
					{
						matchingVignettes.add(v);
						usedNumbers.add(rand);
						// A vignette that pushes the condition past its maximum is taken out
						// again, but its index stays in usedNumbers, so it is not drawn again in
						// this round.
						if(!c.accept(matchingVignettes, SearchOptions.MAX))
						{
							matchingVignettes.remove(v);
						}
						break outerFor;
					}
				}
			} // while anzahl der aufgaben zu niedrig

			// Anything short of the exact count, e.g. when time ran out mid-round, discards the
			// round.
			if(matchingVignettes.size() == totalVignettes)
			{
				lastSearchSucessfull = true;
				for(BluePrintCondition c : checkConditions)
				{
					if(!c.accept(matchingVignettes, SearchOptions.BOTH))
					{
						lastSearchSucessfull = false;
						matchingVignettes.clear();
					}
				}// Überprüfe, ob alle erforderlichen Eigenschaften von Metadaten erfüllt sind
			} // try zu versuchen wenn genügend Vignetten gefunden wurden
			else
			{
				lastSearchSucessfull = false;
				matchingVignettes.clear();
			}

		}
		
	}

	@Override
	public String getName()
	{
		return "Stelle Aufgaben zusammen";
	}
	
	@Override
	public int progressDialogLevel()
	{
		return 1;
	}

	public boolean lastSearchSucessfull()
	{
		return lastSearchSucessfull;
	}

	public List<Vignette> getMatchingVignettes()
	{
		return matchingVignettes;
	}

}
