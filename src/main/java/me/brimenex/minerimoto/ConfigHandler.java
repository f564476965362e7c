/*
 * Loads two YAML files from the plugin data folder: users.yml, which maps user names to password
 * hashes, and config.yml, which holds the listening port. If either file is absent, the bundled
 * default is copied in first. The constructor does all loading, so the getters and setters below
 * work on the in-memory configurations, and each write to users is saved straight back to
 * users.yml.
 */
package me.brimenex.minerimoto;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigHandler {
	


	private File usersFile;
	private FileConfiguration usersConfig;
	private File mainFile;
	private FileConfiguration mainConfig;

	public ConfigHandler(){

		createFiles();
	}


	private void createFiles() {

		// Create user data file 

		usersFile = new File(Main.plugin.getDataFolder(), "users.yml");

		// A missing file is seeded from the jar resource of the same name, and saveResource with
		// false does not overwrite an existing copy.
		if (!usersFile.exists()) 
		{
			usersFile.getParentFile().mkdirs();
			Main.plugin.saveResource("users.yml", false);
		}

		usersConfig = new YamlConfiguration();

		try {
			usersConfig.load(usersFile);
		} catch (IOException | InvalidConfigurationException e) {
			throw new IllegalStateException("Error loading users.yml", e);
		}
		
		// Create main config file

		mainFile = new File(Main.plugin.getDataFolder(), "config.yml");

		if (!mainFile.exists()) 
		{
			mainFile.getParentFile().mkdirs();
			Main.plugin.saveResource("config.yml", false);
		}

		mainConfig = new YamlConfiguration();

		// Unlike users.yml, a config.yml load failure is only logged rather than thrown, so
		// construction continues and later port lookups read from mainConfig as it stands.
		try {
			mainConfig.load(mainFile);
		} catch (IOException | InvalidConfigurationException e) {
			Main.main.getLogger().info("Error loading config.yml");
			e.printStackTrace();
		}
	}

	
	public String usersGetPasswordHashFor(String user) {

		if(usersConfig.getString(user) != null){
			return usersConfig.getString(user);
		}
		else{
			return "";
		}

	}


	public String usersGetList() {

		String userList = "";

		// Keys of the root section at depth one are the user names, so users alice and bob build
		// "alice, bob, " and the trailing separator is cut below.
		for (String key : usersConfig.getConfigurationSection("").getKeys(false)) {
			userList += key + ", ";
		}

		// With no users the string is still empty, and it is returned as is.
		if(userList.length() < 2){
			return "";
		}

		return userList.substring(0, userList.length() - 2);
	}
	
	public int mainGetPort(){
		// The cast unboxes the stored value, so a missing or non-integer port key throws here.
		return (Integer) mainConfig.get("port");
	}

	public void registerPasswordHash(String user, String pswd) {

		usersFile = new File(Main.plugin.getDataFolder(), "users.yml");

		try{
			String hash = PasswordStorage.createHash(pswd);
			// Registering a name that already exists overwrites its hash.
			usersConfig.set(user, hash);
			usersConfig.save(usersFile);
		}
		catch( PasswordStorage.CannotPerformOperationException | IOException ex) {
			throw new IllegalStateException(ex);
		}


	}


	public void removePasswordHashFor(String user) {

		usersFile = new File(Main.plugin.getDataFolder(), "users.yml");

		try{
			// Setting a key to null deletes it from the YAML before the save.
			usersConfig.set(user, null);
			usersConfig.save(usersFile);
		}
		catch( IOException ex) {
			throw new IllegalStateException(ex);
		}

	}


}
