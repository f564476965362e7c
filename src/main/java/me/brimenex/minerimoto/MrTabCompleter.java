/*
 * Offers completions for the first argument of the mr command, using the same verbs its command
 * handler accepts.
 */
package me.brimenex.minerimoto;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class MrTabCompleter implements TabCompleter{

	public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
		List<String> list = new ArrayList<>();
		if(cmd.getName().equalsIgnoreCase("mr"))
		{
			// Prefixes are tested most specific first: "reg" and "rem" pick a single verb, while
			// "r" or "re" fall through to both; an empty or unmatched argument gets all three.
			if (args.length==1){
				if(args[0].toLowerCase().startsWith("reg")){
					list.add("register");
					return list;
				}
				else if(args[0].toLowerCase().startsWith("rem")){
					list.add("remove");
					return list;
				}
				else if(args[0].toLowerCase().startsWith("l")){
					list.add("list");
					return list;
				}
				else if(args[0].toLowerCase().startsWith("r") || args[0].toLowerCase().startsWith("re")){
					list.add("register");
					list.add("remove");
					return list;
				}
				else{
					list.add("register");
					list.add("remove");
					list.add("list");
					return list;
				}
			}
		}
		// Returning null for later argument positions or other commands leaves completion to the
		// server default.
		return null;
	}

}
