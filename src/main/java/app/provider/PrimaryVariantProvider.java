package app.provider;

import app.model.VariantConfig;

import java.util.Objects;

import javax.inject.Provider;

public final class PrimaryVariantProvider implements Provider<VariantConfig.VariantEntry>
{
	public final Provider<VariantConfig> configProvider;

	public PrimaryVariantProvider(Provider<VariantConfig> configProvider)
	{
		this.configProvider = configProvider;
	}

	@Override
	public VariantConfig.VariantEntry get()
	{
		// Returns the entry for one fixed variant name. The config is fetched on every call, must
		// be non-null, and its defaultVariant is used when the config has no entry for that
		// variant.
		VariantConfig config = Objects.requireNonNull(configProvider.get());

		VariantConfig.Variant variant = VariantConfig.parseVariant("Veldenia");

		return new VariantConfig.VariantEntry(variant, config.variants.containsKey(variant)
			? config.variants.get(variant)
			: config.defaultVariant);
	}
}
