package any.any;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConfigFileAction
{
	private static final String KEY       = "TIMcipherPswdKey";
	private ArrayList           fieldsArr = new ArrayList();

	/**
	 * The default encryption: only the 'password' field.
	 */
	public ConfigFileAction()
	{
		fieldsArr.add("password");
	}

	/**
	 * Encrypts the 'password' field and, additionally, each given field.
	 */
	public ConfigFileAction(String[] fields)
	{
		this();
		for (int i = 0; i < fields.length; i++)
			fieldsArr.add(fields[i]);
	}

	/**
	 * Each "name=value" line whose trimmed name is one of the fields gets its trimmed value replaced
	 * by the Base64 of its AES encryption. Every other line is written back unchanged.
	 */
	public void ProcessConfigFile(File configFile)
	{
		try
		{
			List<String> lines = Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				int eq = line.indexOf('=');
				if (eq >= 0 && fieldsArr.contains(line.substring(0, eq).trim())) {
					byte[] encrypted = cipher.doFinal(line.substring(eq + 1).trim().getBytes(StandardCharsets.UTF_8));
					lines.set(i, line.substring(0, eq + 1) + Base64.getEncoder().encodeToString(encrypted));
				}
			}
			Files.write(configFile.toPath(), lines, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Could not encrypt the config file '" + configFile.getAbsolutePath() + "'", e);
		}
	}
}
