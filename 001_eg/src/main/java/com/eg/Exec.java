/*
 * Joins the command-line arguments into one command string, runs it through EgUtilities and prints
 * each line of the first returned list; with no arguments it does nothing.
 */
package com.eg;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

public class Exec {

	public static void main(String args[]){
		
		if(args == null || args.length == 0){
			return;
		}else {
			String command = "";
			for(int i = 0; i< args.length;i++){
				command = command + args[i] + " ";
			}
		
			ArrayList<ArrayList<String>> retList = EgUtilities.createInstance().getExecOutputLines(command);
			
			// At least two lists must come back, though only the first is printed.
			if(retList != null && retList.size() >= 2){
				ArrayList<String> stdOutList = retList.get(0);
				
				if(stdOutList != null){
				for(int i=0; i < stdOutList.size();i++){
					System.out.println(stdOutList.get(i));
				}
				}
			}
		}
	}
		
}
